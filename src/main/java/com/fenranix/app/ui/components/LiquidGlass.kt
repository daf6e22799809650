/*
 * Draws a pill-shaped segmented control whose selected item is marked by a floating frosted lens,
 * plus a two-item on/off switch built on top of it. After layout, each slot writes its x, width
 * and height into a shared list. The lens position and width animate toward the selected slot's
 * entry, and a drag moves the lens with the finger and selects the nearest slot on release. The
 * caller owns the selection: the control only reports ids through onSelect, and the lens settles
 * on whatever selectedId comes back. A diagonal highlight sweeps across the lens each time the
 * selected index changes.
 */
package com.fenranix.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.theme.LocalTokens
import com.fenranix.app.ui.theme.ThemeTokens
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/** 透镜扫光动画时长（毫秒）。 */
private const val SweepMs = 520

/**
 * 液态玻璃分段控件（轻透镜）。
 *
 * 选中块是悬浮在选项之上的磨砂透镜。拖动时透镜略微放大并跟随手指，
 * 松手吸附到最近的选项。
 *
 * - [fullWidth] true 时条目均分填满宽度；false 时自适应内容。
 * - [glass] false 时仅画透镜、不画外层半透玻璃容器。
 * - [scrollable] true 时条目可横向滚动，并关闭拖动选择。
 * - [accent] 选中文字色与透镜着色。
 */
@Composable
fun LiquidGlassSegmented(
    segments: List<GlassSegment>,
    selectedId: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    fullWidth: Boolean = true,
    scrollable: Boolean = false,
    glass: Boolean = fullWidth,
    accent: Color = LocalTokens.current.accent
) {
    val t = LocalTokens.current
    val density = LocalDensity.current
    val pill = RoundedCornerShape(50)

    // An unknown selectedId falls back to index 0, so the lens then sits on the first slot instead
    // of disappearing.
    val selectedIndex = segments.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)

    // 每个选项在控制条内的横向区间 (x, width) 与条高。
    val slotBounds = remember(segments.size) {
        // Entries stay null until their slot is first positioned. The list is rebuilt when the
        // segment count changes, so bounds from an older list never carry over.
        mutableStateListOf<Pair<Float, Float>?>().apply { repeat(segments.size) { add(null) } }
    }
    // Every slot writes its height here, so this holds whichever slot reported last; the lens
    // assumes all slots share one height.
    var slotH by remember { mutableIntStateOf(0) }

    // 拖动状态：容器内的手指横坐标、是否在拖、透镜是否已就位。
    var dragX by remember { mutableFloatStateOf(0f) }
    var dragging by remember { mutableStateOf(false) }
    // Stays false until the lens has been snapped onto real bounds once; it keeps the lens hidden
    // so it does not fly in from x = 0 on first layout.
    var ready by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // 透镜以左缘 X 与宽度两条动画轨道跟随，吸附 / 拖动时随之伸缩。
    val thumbX = remember { Animatable(0f) }
    // Both values are pixels in the bar's coordinate space, the same space the slots report
    // through positionInParent.
    val thumbW = remember { Animatable(0f) }
    // 0→1 的扫光进度，选中项变化时重新触发。
    val sweep = remember { Animatable(1f) }

    // The right edge of the furthest measured slot; for example, slots (0, 100) and (100, 80) give
    // 180, and unmeasured slots count as 0.
    val contentWidth = slotBounds.maxOfOrNull { it?.let { b -> b.first + b.second } ?: 0f } ?: 0f

    // 选中块跟随 selectedId（含外部切换）；拖动吸附也会改 selectedId 从而归队。
    val selectedBounds = slotBounds.getOrNull(selectedIndex)
    // Restarts whenever the selected slot's bounds change or a drag starts or ends. During a drag
    // the gesture handler owns the lens, and once the drag ends this pulls the lens back onto the
    // selected slot.
    LaunchedEffect(selectedBounds, dragging) {
        if (dragging) return@LaunchedEffect
        val b = selectedBounds ?: return@LaunchedEffect
        if (!ready) {
            thumbX.snapTo(b.first)
            thumbW.snapTo(b.second)
            ready = true
        } else {
            // X runs in a child coroutine so it moves at the same time as the width, and the
            // effect finishes only once both have settled.
            launch {
                thumbX.animateTo(b.first, tween(300, easing = EaseOut))
            }
            thumbW.animateTo(b.second, tween(300, easing = EaseOut))
        }
    }

    // 命中某条目区间则取该条目，否则取中心最近者；无条目时退回当前选中。
    fun nearestIndex(x: Float): Int {
        // With slots (0, 100) and (100, 80), x = 150 falls inside the second range and returns 1.
        // x = 250 misses both ranges; the centres 50 and 140 are 200 and 110 away, so the result
        // is 1 again. If every bound is still null, minByOrNull picks index 0.
        slotBounds.forEachIndexed { i, b ->
            if (b != null && x in b.first..(b.first + b.second)) return i
        }
        return slotBounds.indices.minByOrNull { i ->
            slotBounds[i]?.let { b -> abs(b.first + b.second / 2f - x) } ?: Float.MAX_VALUE
        } ?: selectedIndex
    }

    // While dragging, the text highlight follows the slot under the finger even though selectedId
    // has not changed yet.
    val showIndex = if (dragging) nearestIndex(dragX) else selectedIndex

    val thumbScale by animateFloatAsState(
        if (dragging) 1.08f else 1.0f,
        tween(300, easing = EaseOut),
        label = "thumbScale"
    )

    // 扫光：选中项变化时从左到右扫一遍。
    LaunchedEffect(selectedIndex) {
        // Snapping to 0 first makes the sweep restart from the left even if a previous sweep is
        // still running. It also plays once when the control first appears.
        sweep.snapTo(0f)
        sweep.animateTo(1f, tween(SweepMs, easing = EaseOut))
    }

    // The optional outer container is a faint translucent pill with a thin light border and 4dp of
    // padding around the bar.
    Box(
        modifier = modifier.then(
            if (glass) {
                Modifier
                    .clip(pill)
                    .background((if (t.isDark) Color.White else Color.Black).copy(alpha = 0.05f))
                    .border(
                        1.dp,
                        Color.White.copy(alpha = if (t.isDark) 0.06f else 0.5f),
                        pill
                    )
                    .padding(4.dp)
            } else Modifier
        )
    ) {
        // Scrolling and drag selection are exclusive, since both would consume horizontal drags.
        val bar = Modifier
            .then(if (scrollable) Modifier.horizontalScroll(rememberScrollState()) else Modifier)
            .then(
                if (!scrollable) Modifier.pointerInput(segments.size, contentWidth) {
                    // Keyed on contentWidth so the handler restarts with fresh clamp limits after
                    // slots are measured or resized. On release, the nearest slot's id goes to
                    // onSelect. A cancel only clears dragging, so the selection effect slides the
                    // lens back to the current item.
                    detectHorizontalDragGestures(
                        onDragStart = { dragging = true; dragX = it.x.coerceIn(0f, contentWidth) },
                        onHorizontalDrag = { change, drag ->
                            change.consume()
                            dragX = (dragX + drag).coerceIn(0f, contentWidth)
                            val idx = nearestIndex(dragX)
                            val tw = slotBounds[idx]?.second ?: thumbW.value
                            val left = (dragX - tw / 2f)
                                .coerceIn(0f, (contentWidth - tw).coerceAtLeast(0f))
                            scope.launch {
                                // Every drag event launches a new coroutine, and a new animateTo
                                // on the same Animatable cancels the running one, so the lens
                                // chases the latest target, moving X and then width. The left edge
                                // is clamped so the lens stays inside the bar: with contentWidth
                                // 180, width 80 and dragX 170, left is 130 and is clamped to 100.
                                thumbX.animateTo(left, tween(300, easing = EaseOut))
                                thumbW.animateTo(tw, tween(300, easing = EaseOut))
                            }
                        },
                        onDragEnd = { dragging = false; onSelect(segments[nearestIndex(dragX)].id) },
                        onDragCancel = { dragging = false }
                    )
                } else Modifier
            )

        // The lens is emitted before the Row, so it is drawn underneath the labels.
        Box(modifier = bar) {
            // 选中透镜（整块圆角）。
            if (ready && thumbW.value > 0f && slotH > 0) {
                // The offset lambda reads thumbX during placement. Width and height are converted
                // from pixels to dp, and the scale grows the lens about its centre while dragging.
                Box(
                    modifier = Modifier
                        .offset { IntOffset(thumbX.value.roundToInt(), 0) }
                        .width(with(density) { thumbW.value.toDp() })
                        .height(with(density) { slotH.toDp() })
                        .graphicsLayer { scaleX = thumbScale; scaleY = thumbScale }
                        .glassLens(t, accent, pill, sweep.value)
                )
            }

            // In full-width mode each slot gets an equal weight with no gaps; otherwise slots wrap
            // their content with 8dp between them.
            Row(
                modifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier,
                horizontalArrangement = Arrangement.spacedBy(if (fullWidth) 0.dp else 8.dp)
            ) {
                // Each slot reports its bounds back by index. Writing into the state list
                // recomposes the control, so the lens effect sees the new bounds.
                segments.forEachIndexed { i, seg ->
                    SegmentSlot(
                        scope = this,
                        segment = seg,
                        selected = i == showIndex,
                        dragging = dragging,
                        fullWidth = fullWidth,
                        accent = accent,
                        t = t,
                        onClick = { onSelect(seg.id) },
                        onMeasured = { x, w, h ->
                            slotBounds[i] = x to w
                            slotH = h
                        }
                    )
                }
            }
        }
    }
}

/**
 * Liquid Glass 开关（轻透镜）。
 *
 * 开关即一个两段分段控件（关 / 开），复用 [LiquidGlassSegmented] 的液态透镜。
 * 整条 104dp 宽，选中文字色与透镜着色默认用主题 `accent`。
 */
@Composable
fun LiquidGlassSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    accent: Color = LocalTokens.current.accent
) {
    // The ids "off" and "on" are the only link between the segments and checked; any id other than
    // "on" maps to false.
    val segments = listOf(GlassSegment("off", "关"), GlassSegment("on", "开"))
    // Remembered per onCheckedChange, so the same lambda is passed down while the callback stays
    // the same.
    val onSelect = remember(onCheckedChange) { { id: String -> onCheckedChange(id == "on") } }
    // fullWidth is true here, so glass also defaults to true and both halves split the 104dp width
    // equally.
    LiquidGlassSegmented(
        segments = segments,
        selectedId = if (checked) "on" else "off",
        onSelect = onSelect,
        fullWidth = true,
        accent = accent,
        modifier = modifier.width(104.dp)
    )
}

/** 一个分段控件条目的内部渲染：文字居中、测量位置、点击。 */
@Composable
private fun SegmentSlot(
    scope: RowScope,
    segment: GlassSegment,
    selected: Boolean,
    dragging: Boolean,
    fullWidth: Boolean,
    accent: Color,
    t: ThemeTokens,
    onClick: () -> Unit,
    onMeasured: (x: Float, width: Float, height: Int) -> Unit
) {
    // A private interaction source lets the slot read its own pressed state while clickable draws
    // no indication.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // 选中文字比默认略大一档，让当前选项更显眼；按下时略缩小。
    // 拖动中被“抬起”的那块再放大，与透镜的弹起联动。
    val textScale by animateFloatAsState(
        when {
            // Order matters: a press shrinks the text only when no drag is active, and the dragged
            // slot's larger scale wins over the resting selected scale.
            pressed && !dragging -> 0.98f
            selected && dragging -> 1.14f
            selected -> 1.06f
            else -> 1f
        },
        tween(300, easing = EaseOut),
        label = "segScale"
    )
    val textColor by animateSegmentColor(if (selected) accent else t.text2)

    // weight is a RowScope extension, hence it runs inside the passed scope; weighted slots split
    // the bar width evenly.
    val base = if (fullWidth) scope.run { Modifier.weight(1f) } else Modifier
    // The position callback comes before the padding, so the reported width includes the 15dp
    // horizontal padding. The trailing graphicsLayer scales only the label, not the reported
    // bounds.
    Box(
        modifier = base
            .onGloballyPositioned { c ->
                onMeasured(c.positionInParent().x, c.size.width.toFloat(), c.size.height)
            }
            // 点击区域裁在药丸圆角内，不显示按压涟漪。
            .clip(RoundedCornerShape(50))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 9.dp)
            .graphicsLayer { scaleX = textScale; scaleY = textScale },
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // The icon uses the same animated color as the label, so both fade together.
            segment.icon?.let { AppIcon(it, tint = textColor, size = 16) }
            Text(
                segment.label,
                color = textColor,
                fontSize = 13.5.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold
            )
        }
    }
}

/** 条目文字色的过渡动画。 */
@Composable
private fun animateSegmentColor(target: Color): State<Color> =
    animateColorAsState(target, tween(300, easing = EaseOut), label = "segColor")

/**
 * 液态透镜修饰（轻透镜）：
 * - 带投影的白色磨砂透镜；
 * - 薄薄的 [tint] 着色；
 * - 顶部高光渐变与细白描边；
 * - [sweep] 小于 1 时，一道斜向白色高光条从左到右扫过。
 */
private fun Modifier.glassLens(
    t: ThemeTokens,
    tint: Color,
    pill: RoundedCornerShape,
    sweep: Float
): Modifier {
    // The layers stack in modifier order. The shadow is drawn outside the clip, then a white
    // frost, a faint tint, a top-to-bottom highlight and a thin border go on top.
    val isDark = t.isDark
    val glass = this
        .shadow(if (isDark) 3.dp else 6.dp, pill, clip = false)
        .clip(pill)
        // 磨砂透镜本体：暗色玻璃 / 亮色白雾。
        .background(Color.White.copy(alpha = if (isDark) 0.14f else 0.85f))
        // tint 薄着色。
        .background(tint.copy(alpha = if (isDark) 0.12f else 0.10f))
        // 顶部高光边沿：上亮下透。
        .background(
            Brush.verticalGradient(
                listOf(
                    Color.White.copy(alpha = if (isDark) 0.16f else 0.55f),
                    Color.Transparent
                )
            )
        )
        // 细白描边。
        .border(1.dp, Color.White.copy(alpha = if (isDark) 0.22f else 0.7f), pill)
    // Chained after the clip, so the stripe is cut to the pill shape; nothing extra is drawn once
    // sweep reaches 1.
    return glass.drawWithContent {
        drawContent()
        if (sweep < 1f) {
            // The stripe centre is (sweep × 1.8 − 0.4) × width, running from −0.4 width at sweep 0
            // to 1.4 width at 1, so it starts and ends off the lens. It spans a quarter width on
            // each side and slants from top to bottom. For a 100px lens at sweep 0.5, the gradient
            // runs from x = 25 at the top to x = 75 at the bottom.
            val stripe = Brush.linearGradient(
                colors = listOf(
                    Color.Transparent,
                    Color.White.copy(alpha = 0.30f),
                    Color.Transparent
                ),
                start = Offset((sweep * 1.8f - 0.4f) * size.width - size.width * 0.5f / 2f, 0f),
                end = Offset((sweep * 1.8f - 0.4f) * size.width + size.width * 0.5f / 2f, size.height)
            )
            // Beyond the gradient's end points, the default clamp mode extends the transparent end
            // colors, so the rest of the rect stays clear.
            drawRect(brush = stripe)
        }
    }
}
