/*
 * Draws a full-screen splash whose elements all appear through one intro value that springs from 0
 * to 1 and scales and fades each piece in. A shared infinite transition separately drives the
 * breathing halo, the spinning arc and, once passed into LoadingDots, the three pulsing dots, so
 * every looping animation runs on one clock. The intro starts once, on first composition. Touches
 * are blocked so the content beneath the splash receives none.
 */
package com.fenranix.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.blockTouchPassthrough
import com.fenranix.app.ui.theme.LocalTokens
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
fun SplashScreen() {
    val t = LocalTokens.current
    val intro = remember { Animatable(0f) }
    // A damping ratio of 0.5 makes the spring overshoot past 1 before settling, which is why the
    // value is clamped below. Keying on Unit starts the animation only once, not on every
    // recomposition.
    LaunchedEffect(Unit) { intro.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f)) }
    // Clamping stops the overshoot from scaling the halo and icon past their resting size while
    // they settle.
    val iv = intro.value.coerceIn(0f, 1f)
    val infinite = rememberInfiniteTransition("splash")
    // Reverse mode plays 0 to 1 and back again, so one full breath takes 4400 ms.
    val breathe by infinite.animateFloat(0f, 1f,
        infiniteRepeatable(tween(2200, easing = FastOutSlowInEasing), RepeatMode.Reverse), "halo")
    // Linear easing gives constant speed, one turn every 2600 ms. The restart from 360 to 0 is the
    // same angle, so the jump cannot be seen.
    val spin by infinite.animateFloat(0f, 360f,
        infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart), "spin")

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(t.bg)
            // ★ 开屏加载页遮蔽在它下面的主框架
            .blockTouchPassthrough(),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier.size(168.dp).graphicsLayer {
                        // With iv at 1, the halo moves between scale 1.0 at alpha 0.32 and scale
                        // 1.18 at alpha 0.62. Multiplying by iv makes it grow from nothing during
                        // the intro.
                        scaleX = (1f + breathe * 0.18f) * iv; scaleY = (1f + breathe * 0.18f) * iv
                        alpha = (0.32f + breathe * 0.30f) * iv
                    }.background(
                        Brush.radialGradient(listOf(t.accent.copy(alpha = 0.55f), Color.Transparent)), CircleShape
                    ),
                )
                Canvas(
                    modifier = Modifier.size(100.dp).graphicsLayer { rotationZ = spin; alpha = iv },
                ) {
                    // The 300-degree arc leaves a 60-degree gap. The sweep gradient fades both
                    // ends to transparent, and rotating the whole canvas turns it into a spinner.
                    drawArc(
                        brush = Brush.sweepGradient(listOf(Color.Transparent, t.accent2, t.accent, Color.Transparent)),
                        startAngle = 0f, sweepAngle = 300f, useCenter = false,
                        style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
                    )
                }
                Box(
                    modifier = Modifier.size(74.dp).graphicsLayer {
                        // The tile starts at 72% scale instead of zero, so it pops in while it
                        // fades, reaching full size when iv reaches 1.
                        scaleX = 0.72f + 0.28f * iv; scaleY = 0.72f + 0.28f * iv; alpha = iv
                    }.shadow(18.dp, RoundedCornerShape(21.dp), ambientColor = t.accent, spotColor = t.accent)
                        .clip(RoundedCornerShape(21.dp))
                        .background(Brush.linearGradient(listOf(t.accent, t.accent2))),
                    contentAlignment = Alignment.Center,
                ) { AppIcon("sparkle", color = Color.White, size = 36) }
            }
            Spacer(Modifier.height(26.dp))
            // The title waits for the intro: it stays hidden until iv passes 0.35, then maps
            // 0.35..1 onto 0..1. For example, iv 0.675 gives 0.5, which means half opacity and a
            // 10 dp offset below the final position.
            val textA = ((iv - 0.35f) / 0.65f).coerceIn(0f, 1f)
            Column(
                modifier = Modifier.graphicsLayer { alpha = textA; translationY = (1f - textA) * 20.dp.toPx() },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Fenranix", color = t.text, fontSize = 27.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.6).sp)
                Spacer(Modifier.height(6.dp))
                Text("你的智慧校园，一处汇流", color = t.text2, fontSize = 13.sp)
            }
        }
        // Places the dots near the bottom edge, above the navigation bar, and fades them in
        // together with the intro.
        Box(
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 56.dp)
                .graphicsLayer { alpha = iv }, contentAlignment = Alignment.TopStart,
        ) { LoadingDots(t, infinite) }
    }
}

@Composable
private fun LoadingDots(t: ThemeTokens, infinite: InfiniteTransition) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        // Delays of 0, 160 and 320 ms stagger the three dots, so their pulses ripple from left to
        // right. Each dot's alpha runs between 0.3 and 1.
        repeat(3) { i ->
            val a by infinite.animateFloat(0.3f, 1f,
                infiniteRepeatable(tween(680, delayMillis = i * 160, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                label = "dot$i")
            // Scale follows alpha: at 0.3 a dot is drawn at 0.79 size, and at 1 it is full size.
            Box(modifier = Modifier.size(7.dp).graphicsLayer { alpha = a; scaleX = 0.7f + 0.3f * a; scaleY = 0.7f + 0.3f * a }
                .background(t.accent, CircleShape))
        }
    }
}
