/*
 * Moves the rotation by the drag in slot units, without animation: 50 px at slotPx 100 lowers it
 * by 0.5.
 */
package com.fenranix.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun navBarDragSnap(
    rotAnim: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    slotPx: Float,
) {
    rotAnim.snapTo(rotAnim.value - dragAmount / slotPx)
}
