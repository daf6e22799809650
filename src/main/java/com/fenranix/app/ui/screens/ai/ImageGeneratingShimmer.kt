/*
 * Draws a placeholder while an image is being generated: a 200 dp rounded square with an image
 * icon in the middle, a diagonal light band sweeping across it, and a caption below.
 */
package com.fenranix.app.ui.screens.ai

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.components.AppIcon

/** 文生图占位：一块扫光的色块，直到图片返回。 */
@Composable
internal fun ImageGeneratingShimmer(color: Color) {
    // shift rises linearly from 0 to 600 over 1200 ms, then jumps back to 0 (Restart, not
    // Reverse), so the band always sweeps the same way.
    val shift by rememberInfiniteTransition(label = "image-shimmer").animateFloat(
        initialValue = 0f,
        targetValue = 600f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "image-shimmer-shift",
    )
    // The gradient runs from (shift−300, 0) to (shift, 300), brightest at its midpoint. At shift
    // 300 it spans (0,0) to (300,300) with the peak at (150,150). Beyond the ends the edge colour
    // is held.
    val brush = Brush.linearGradient(
        colors = listOf(color.copy(alpha = 0.12f), color.copy(alpha = 0.32f), color.copy(alpha = 0.12f)),
        start = Offset(shift - 300f, 0f),
        end = Offset(shift, 300f),
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(
            Modifier.size(200.dp).clip(RoundedCornerShape(12.dp)).background(brush),
            contentAlignment = Alignment.Center,
        ) { AppIcon("image", tint = color, sizeDp = 34) }
        Text("正在生成图片…", color = color, fontSize = 13.sp)
    }
}
