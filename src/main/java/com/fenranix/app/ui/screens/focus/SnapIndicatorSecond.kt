/*
 * Sets the indicator to target at once, with no animation, cancelling any running animation.
 */
package com.fenranix.app.ui.screens.focus

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapIndicatorSecond(indicator: Animatable<Float, AnimationVector1D>, target: Float) { indicator.snapTo(target) }
