/*
 * Eases the rotation over 280 ms to the rounded, unwrapped slot, so it settles on the nearest
 * whole value instead of jumping into 0 until n.
 */
package com.fenranix.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun navBarRotateSettle(rotAnim: Animatable<Float, AnimationVector1D>, nearest: Int) {
    rotAnim.animateTo(nearest.toFloat(), tween(280, easing = FastOutSlowInEasing))
}
