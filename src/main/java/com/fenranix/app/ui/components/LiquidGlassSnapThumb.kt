/*
 * Sets a thumb's left edge and width instantly, with no animation.
 */
package com.fenranix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapDragThumb(
    thumbLeft: Animatable<Float, AnimationVector1D>,
    left: Float,
    thumbW: Animatable<Float, AnimationVector1D>,
    w: Float
) {
    // Each snapTo cancels any animation running on that value, so an ongoing settle stops here.
    thumbLeft.snapTo(left); thumbW.snapTo(w)
}
