package com.fenranix.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.MainPage
import com.fenranix.app.ui.theme.LocalTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/** Bottom nav: a glass bar with a flat strip of tabs and a RAISED circular button
 *  for the active page that isn't part of the strip. The flat strip renders ALL
 *  pages in a cylindrical arrangement around [active]; swiping the strip rotates
 *  the cylinder. */
@Composable
fun NavBar(
    active: MainPage, order: List<MainPage>, layoutCount: Int,
    onChange: (MainPage) -> Unit,
    onCenterTap: () -> Unit,
    onCenterDragStart: () -> Unit,
    onCenterDrag: (Int) -> Unit,
    onCenterDragCommit: (Int) -> Unit
) {
    val t = LocalTokens.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    // Number of slots on the flat strip, one per page.
    val slots = order.size.coerceAtLeast(1)
    // The active page sits at the geometric CENTER slot (slots-1)/2.
    val activeIndex = order.indexOf(active).coerceAtLeast(0)
    // For an even count such as 4 the center is 1.5, so the active tab sits between two slots.
    // slots is at least 1, so an empty order never divides or takes a modulo by zero. A page
    // missing from order counts as index 0.
    val centerSlot = (slots - 1) / 2.0f

    // root = rotation of the cylinder around the strip, in slot-index units.
    // Starts at the active position so mounting doesn't play a slide.
    val root = remember(slots) { Animatable(activeIndex.toFloat()) }
    val draggingState = remember { mutableStateOf(false) }
    val dragging by draggingState

    // Rotate toward the active slot by the SHORTEST wrap distance whenever the
    // active page changes. Skipped while the user is mid-drag.
    LaunchedEffect(activeIndex, slots) {
        if (dragging) return@LaunchedEffect
        val cur = root.value
        // root is never wrapped, so first fold it into [0, slots). For example, slots=5 and
        // cur=-1.2 give 3.8.
        val pos = ((cur % slots) + slots) % slots
        var delta = activeIndex - pos
        // Taking the short way round: with slots=5, active=0 and pos=4, delta goes from -4 to +1.
        // Adding delta to the unwrapped cur keeps the tween continuous.
        if (delta > slots / 2f) delta -= slots
        if (delta < -slots / 2f) delta += slots
        if (delta != 0f) root.animateTo(cur + delta, tween(360, easing = FastOutSlowInEasing))
    }
    // Read during composition, so every animation frame recomposes the tab positions.
    val rot = root.value

    Box(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 8.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val contentPadding = 24.dp // 12dp horizontal padding × 2 sides of the inner strip
            // For example, maxWidth 360dp and 5 slots give (360-24)/5 = 67.2dp per slot.
            val slotWidth = (maxWidth - contentPadding) / slots
            val slotPx = with(density) { slotWidth.toPx() }

            Box(
                Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(26.dp))
                    .background(t.scrim)
            )

            // Swiping the strip rotates the cylinder; on release the page nearest
            // the center slot becomes active.
            Box(
                Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(26.dp))
                    .pointerInput(slots, slotPx, order) { navBarDragGesture(draggingState, root, slots, scope, onChange, order, slotPx) }
            ) {
                // This 12dp horizontal padding must stay equal to half of contentPadding, or
                // slotWidth no longer fills the strip.
                Box(Modifier.matchParentSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
                    val count = slots.toFloat()
                    order.forEachIndexed { i, page ->
                        val base = ((i - rot + centerSlot) % count + count) % count
                        // Draw each page at its wrapped position and one cylinder
                        // turn either side so tabs slide in across the edges.
                        for (x in listOf(base, base - count, base + count)) {
                            // The base-count copy passes this test only when base > count-1, so a
                            // tab leaving the right edge re-enters from the left. Partly visible
                            // positions down to -1 are drawn.
                            if (x > -1f && x < count) {
                                // Alpha is 0 at the center slot, under the raised button, and 1
                                // from one slot away. For example, x=2.5 with center 2 gives 0.5.
                                FlatTab(
                                    page,
                                    slotWidth,
                                    abs(x - centerSlot).coerceIn(0f, 1f),
                                    x * slotPx,
                                    onChange
                                )
                            }
                        }
                    }
                }
            }

            // RAISED circular button — NOT a member of the strip, drawn on top of it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.BottomCenter
            ) { CenterButton(active, layoutCount, onCenterTap, onCenterDragStart, onCenterDrag, onCenterDragCommit) }
        }
    }
}

/** One flat tab, faded out near the center slot where the raised button sits. */
@Composable
private fun BoxScope.FlatTab(
    page: MainPage,
    width: Dp,
    alpha: Float,
    offsetPx: Float,
    onClick: (MainPage) -> Unit
) {
    val t = LocalTokens.current
    Column(
        Modifier
            .align(Alignment.BottomStart)
            .offset { IntOffset(offsetPx.roundToInt(), 0) }
            .width(width)
            .alpha(alpha)
            .clip(RoundedCornerShape(12.dp))
            .clickable { onClick(page) }
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppIcon(page.iconName, color = t.text3, size = 22.dp)
        Spacer(Modifier.height(4.dp))
        Text(
            page.label,
            color = t.text3,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

@Composable
private fun CenterButton(
    page: MainPage,
    layoutCount: Int,
    onTap: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Int) -> Unit,
    onDragCommit: (Int) -> Unit,
) {
    val t = LocalTokens.current
    val vc = LocalViewConfiguration.current
    val pressScale = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()

    Column(
        Modifier
            .offset(y = (-14).dp)
            .pointerInput(layoutCount) {
                val longPress = vc.longPressTimeoutMillis
                val stepPx = 34.dp.toPx()
                // A tap opens the tools; a hold then drag picks the radial item the finger points at.
                awaitEachGesture {
                    centerButtonPressGesture(longPress, onTap, layoutCount, onDragStart, stepPx, onDrag, onDragCommit, scope, pressScale)
                }
            },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 56dp accent→accent2 gradient orb with a white inner ring + accent drop shadow.
        Box(
            modifier = Modifier
                .size(56.dp)
                .scale(pressScale.value)
                .shadow(elevation = 10.dp, shape = CircleShape, ambientColor = t.accent, spotColor = t.accent)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(t.accent, t.accent2)))
                .border(1.dp, Color.White.copy(alpha = 0.35f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Gloss highlight on top and a soft shade toward the bottom.
            Box(
                Modifier
                    .matchParentSize()
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            colors = listOf(Color.White.copy(alpha = 0.45f), Color.Transparent),
                            start = Offset.Zero, end = Offset(70f, 90f)
                        )
                    )
            )
            Box(
                Modifier
                    .matchParentSize()
                    .clip(CircleShape)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.12f))
                        )
                    )
            )
            AppIcon(page.iconName, color = t.onAccent, size = 26.dp)
        }
        Spacer(Modifier.height(4.dp))
        Text(
            page.label,
            color = t.accent,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

// Launched separately because the pointer block's scope cannot call other suspend functions
// such as animateTo.
internal fun centerButtonAnimatePress(scope: CoroutineScope, pressScale: Animatable<Float, AnimationVector1D>, target: Float) {
    scope.launch { pressScale.animateTo(target, animationSpec = spring(stiffness = Spring.StiffnessMedium)) }
}
