/*
 * Animates a thumb's left edge to the first value of the settle target with a 300 ms ease-out,
 * suspending the caller until it finishes.
 */
package com.fenranix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween

internal suspend fun settleThumb(
    thumbLeft: Animatable<Float, AnimationVector1D>,
    settleTarget: Pair<Float, Float>
) {
    thumbLeft.animateTo(settleTarget.first, tween(300, easing = EaseOut))
}
