/*
 * Draws a dimmed full-screen overlay with a fan of round shortcut buttons above the bottom centre,
 * plus the geometry helpers behind it. radialAngles gives each item's direction. RadialMenu turns
 * those angles into offsets on a fixed radius, scaled by a staggered, spring-driven open progress.
 * radialIndexForVector maps a drag vector back to the nearest of the same angles. In FOCUS mode
 * items are tapped, in LAYOUT mode only selectedIndex moves the highlight, and tapping the
 * backdrop calls onClose.
 */
package com.fenranix.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.FocusTool
import com.fenranix.app.ui.state.MainPage
import com.fenranix.app.ui.state.PageLayouts
import com.fenranix.app.ui.state.RadialMode
import com.fenranix.app.ui.theme.LocalTokens

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Distance from the anchor to each item centre, applied in dp and scaled by the item's open
 * progress.
 */
private const val RADIAL_RADIUS = 136f

/**
 * Angles in degrees for [n] items, fanned symmetrically around straight up (90°),
 * 46° apart and spanning at most 160°.
 */
fun radialAngles(n: Int): List<Float> {
    if (n <= 0) return emptyList()
    // Gaps stay 46° until the 160° cap binds: n=3 gives span 92 and angles 44, 90, 136, while n=5
    // caps at 160 and gives 10, 50, 90, 130, 170, only 40° apart.
    val span = minOf(160f, 46f * (n - 1))
    val start = 90f - span / 2
    // A single item skips the division by n-1 and sits at 90°, straight up.
    return List(n) { i -> (if (n > 1) i * span / (n - 1) else 0f) + start }
}

/**
 * Index of the item whose angle is closest to the direction of (dx, dy) in screen coordinates,
 * or -1 when there are no items or the vector is shorter than [minDist].
 */
fun radialIndexForVector(dx: Float, dy: Float, n: Int, minDist: Float): Int {
    if (n <= 0) return -1
    // A vector shorter than minDist yields -1, so nothing is selected until the drag is long
    // enough.
    if (hypot(dx.toDouble(), dy.toDouble()).toFloat() < minDist) return -1
    // screen y grows downwards, so flip it to get a conventional angle
    val angle = Math.toDegrees(atan2(-dy.toDouble(), dx.toDouble())).toFloat()
    // Uses the same angles as RadialMenu, so for equal n index i is the item drawn at index i;
    // dragging straight up (dx=0, dy=-50) gives 90°, the middle of three items.
    val angles = radialAngles(n)
    fun diff(a: Float, b: Float): Float {
        // Shortest angular distance in 0..180, since atan2 yields -180..180: -170 against 170
        // gives 340, folded to 20.
        val d = abs(a - b) % 360f
        return if (d > 180f) 360f - d else d
    }
    // Never null here because n > 0; on a tie minByOrNull keeps the lower index.
    return angles.indices.minByOrNull { diff(angles[it], angle) } ?: -1
}

/**
 * Lightweight radial shortcut menu anchored at the bottom centre, spring-fanned on open.
 */
@Composable
fun RadialMenu(
    mode: RadialMode,
    page: MainPage,
    selectedIndex: Int,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    val tokens = LocalTokens.current
    // Focus items keep their own colour; layout items all share the theme accent.
    val items: List<RadialItem> = when (mode) {
        RadialMode.FOCUS -> FocusTool.entries.map {
            RadialItem(it.id, it.iconName, it.label, Color(it.colorHex))
        }
        RadialMode.LAYOUT -> PageLayouts.forPage(page).map {
            RadialItem(it.id, it.iconName, it.label, tokens.accent)
        }
        else -> emptyList()
    }
    // Other modes have no items, so nothing is drawn and no overlay catches taps.
    if (items.isEmpty()) return
    // In layout mode item taps are disabled and the highlight follows selectedIndex only.
    val inputRadial = mode == RadialMode.LAYOUT
    val hint = if (mode == RadialMode.FOCUS) "专注工具 · 点按选择" else "拖到目标 · 松手即切换"

    // Recreated and restarted whenever mode changes, so switching modes replays the fan-out from
    // 0.
    val open = remember(mode) { Animatable(0f) }
    LaunchedEffect(mode) {
        open.snapTo(0f)
        // Damping 0.62 is underdamped, so the value overshoots past 1 before settling; every use
        // below clamps it.
        open.animateTo(
            1f,
            spring(dampingRatio = 0.62f, stiffness = Spring.StiffnessLow),
        )
    }
    val angles = radialAngles(items.size)
    val interaction = remember { MutableInteractionSource() }
    // The backdrop takes taps outside an enabled item and closes the menu without a ripple.
    Box(
        Modifier
            .fillMaxSize()
            .alpha(open.value.coerceIn(0f, 1f))
            .background(Color.Black.copy(alpha = 0.34f))
            .clickable(interactionSource = interaction, indication = null, onClick = onClose),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // hint
        Text(hint, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 188.dp))
        // anchor point the items fan out from
        Box(
            Modifier
                .padding(bottom = 70.dp)
                .size(1.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            items.forEachIndexed { i, item ->
                val delay = i * 0.07f
                // Staggered progress: item i waits until open reaches 0.07*i, then runs over the
                // rest, so i=2 at open=0.57 gives (0.57-0.14)/0.86 = 0.5. The floor keeps the
                // divisor positive once the delay reaches 1.
                val local = ((open.value - delay) / (1f - delay).coerceAtLeast(0.0001f)).coerceIn(0f, 1f)
                val isSelected = i == selectedIndex
                // The selected item grows to 1.18 times its fanned size, on its own spring
                // separate from the open animation.
                val emphasis = animateFloatAsState(
                    targetValue = if (isSelected) 1.18f else 1f,
                    animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
                    label = "emph$i",
                )
                val rad = angles[i] * PI / 180.0
                val dx = (cos(rad) * RADIAL_RADIUS * local).toFloat()
                // Negated because screen y grows downwards: 90° gives dx=0, dy=-136, straight
                // above the anchor.
                val dy = (-(sin(rad) * RADIAL_RADIUS * local)).toFloat()
                val itemInteraction = remember { MutableInteractionSource() }
                // The unbounded wrap lets the item outgrow the 1dp anchor while staying centred on
                // it, the offset then moves it out along its angle, and scale runs from 0.3 to 1
                // as it fans.
                Column(
                    modifier = Modifier
                        .wrapContentSize(align = Alignment.Center, unbounded = true)
                        .offset(x = dx.dp, y = dy.dp)
                        .scale((0.3f + 0.7f * local) * emphasis.value)
                        .alpha(local)
                        .clip(CircleShape)
                        .clickable(interactionSource = itemInteraction, indication = null, enabled = !inputRadial) {
                            // Reports the pick before closing.
                            onPick(item.id)
                            onClose()
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // requiredSize keeps the circle at 58dp whatever constraints arrive.
                    Box(
                        Modifier
                            .requiredSize(58.dp)
                            .clip(CircleShape)
                            .background(item.color)
                            .then(
                                if (isSelected) Modifier.border(3.dp, Color.White, CircleShape) else Modifier
                            ),
                        contentAlignment = Alignment.Center,
                    ) { AppIcon(item.iconName, tint = Color.White, size = 25) }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        item.label,
                        color = Color.White,
                        fontSize = 11.5.sp,
                        fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
