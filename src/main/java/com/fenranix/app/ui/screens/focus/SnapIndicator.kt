/*
 * Jumps the indicator straight to target without animating, cancelling any animation already
 * running.
 */
package com.fenranix.app.ui.screens.focus

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapIndicator(indicator: Animatable<Float, AnimationVector1D>, target: Float) { indicator.snapTo(target) }
