/*
 * Shows a full-screen guided walkthrough over the app: a dimmed layer with a pulsing cut-out
 * around the current step's screen region, and a card that explains that step. A fixed list of
 * steps supplies a title, text, an icon key and an optional spot; a remembered index picks the
 * current step. Tapping anywhere or pressing the next button advances the index. On the last step,
 * or through the skip text, the view model's finishTutorial is called instead. The spot's
 * fractions both place the hole on the canvas and decide whether the card sits above or below it.
 */
package com.fenranix.app.ui.shell

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/**
 * Six steps in display order. The first and last carry no spot, so they show a plain dimmed screen
 * with a centered card. Each of the middle four points at one region whose fields are read as
 * fractions of the overlay's width and height.
 */
private val STEPS = listOf(
    TutorialStep("sparkle", "欢迎使用 Fenranix",
        "智慧校园助手——课表、集市、校园服务与 AI 一站式。花十几秒，带你认识主界面。", null),
    TutorialStep("magic", "Fusion AI 助手",
        "点左上角随时呼出 AI：问课表与 DDL、把对话总结成笔记、甚至生成图片。", Spot(0.13f, 0.072f, 0.18f, 0.05f)),
    TutorialStep("user", "我的 · 头像",
        "点右上角头像进入个人中心：资料与认证、会员开通、全部设置都在这里。", Spot(0.9f, 0.072f, 0.14f, 0.06f)),
    TutorialStep("grid", "底部标签栏",
        "在 时间流 / 集市 / 校园 等标签之间切换；在空白处左右滑动也能快速翻页。", Spot(0.5f, 0.952f, 0.92f, 0.072f)),
    TutorialStep("tomato", "中央按钮",
        "点按打开专注工具（番茄钟 / 白噪音 / 计时）；长按并拖动可切换当前页的布局。", Spot(0.5f, 0.94f, 0.18f, 0.085f)),
    TutorialStep("check", "准备就绪",
        "随时可在「我的 → 功能指引」重新观看本教程。现在开始探索吧！", null),
)

// 功能引导：全屏遮罩 + 分步说明。
@Composable
fun TutorialOverlay(viewModel: AppViewModel) {
    val tk = LocalTokens.current
    // Index into STEPS that only grows while not on the last step, so STEPS[step] stays in range.
    // Because it uses remember, it survives recomposition but restarts at 0 whenever the overlay
    // leaves composition.
    var step by remember { mutableStateOf(0) }
    val s = STEPS[step]
    val isLast = step == STEPS.lastIndex

    val inf = rememberInfiniteTransition("tut")
    // Runs from 0 to 1 over 1100 ms and back again, a 2200 ms cycle. It drives the hole padding,
    // the outline alpha and the outline width below.
    val pulse by inf.animateFloat(
        0f, 1f, infiniteRepeatable(tween(1100), RepeatMode.Reverse), label = "pulse",
    )

    val interaction = remember { MutableInteractionSource() }
    // The whole overlay is the tap target, with no ripple. Tapping anywhere has the same effect as
    // the next button.
    BoxWithConstraints(Modifier.fillMaxSize().clickable(
        interactionSource = interaction, indication = null,
    ) { if (isLast) viewModel.finishTutorial() else step++ }) {
        // Sizes are converted to pixels because the spot fractions are multiplied straight into
        // Canvas coordinates. For example, fx 0.5 on a 1080 px wide box puts the hole's center at
        // 540 px.
        val wPx = with(LocalDensity.current) { maxWidth.toPx() }
        val hPx = with(LocalDensity.current) { maxHeight.toPx() }
        val sp = s.spot

        // 镂空高亮：离屏层内打洞（Clear），让目标区域“亮”出来
        Canvas(
            Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
        ) {
            drawRect(Color(0xFF11151C).copy(alpha = 0.74f))
            if (sp != null) {
                val cx = sp.fx * wPx; val cy = sp.fy * hPx
                val rw = sp.fw * wPx; val rh = sp.fh * hPx
                // Padding swings between 4 and 8 px with the pulse, so with fw 0.2 on a 1000 px
                // width the hole is 208 to 216 px wide. Padding and corner radius here are raw
                // pixels, not dp.
                val pad = 4f + pulse * 4f
                val l = cx - rw / 2 - pad; val t = cy - rh / 2 - pad
                // The Clear blend erases this rounded rect from the dim fill. The offscreen layer
                // set above keeps that erase confined to this layer's own pixels.
                drawRoundRect(
                    color = Color.Transparent, topLeft = Offset(l, t),
                    size = Size(rw + pad * 2, rh + pad * 2),
                    cornerRadius = CornerRadius(20f), blendMode = BlendMode.Clear,
                )
                // The outline is drawn after the clear, on the same rect, so it is not erased. Its
                // alpha runs from 0.35 to 0.85 and its stroke from 3 to 5 px.
                drawRoundRect(
                    color = Color(0xFF7C8BFF).copy(alpha = 0.35f + 0.5f * pulse),
                    topLeft = Offset(l, t), size = Size(rw + pad * 2, rh + pad * 2),
                    cornerRadius = CornerRadius(20f),
                    style = Stroke(width = pulse * 2f + 3f),
                )
            }
        }

        // 说明卡片：放在高亮上/下方（避开目标）；居中说明则整体居中
        val align = when {
            sp == null -> Alignment.Center
            sp.fy < 0.5f -> Alignment.TopCenter
            else -> Alignment.BottomCenter
        }
        // Puts the card's top 18 dp below the spot's lower edge. For example, fy 0.1 and fh 0.06
        // on a 2000 px tall box give (0.1 + 0.03) × 2000 = 260 px, converted to dp, plus 18 dp.
        val topPad = if (sp != null && sp.fy < 0.5f) {
            with(LocalDensity.current) { ((sp.fy + sp.fh / 2) * hPx).toDp() } + 18.dp
        } else 0.dp
        // For spots in the lower half, this is the distance from the box bottom up to the spot's
        // upper edge. For example, fy 0.95 and fh 0.07 on 2000 px give (0.05 + 0.035) × 2000 = 170
        // px, plus 18 dp. At most one of the two paddings is non-zero.
        val bottomPad = if (sp != null && sp.fy >= 0.5f) {
            with(LocalDensity.current) { ((1f - sp.fy + sp.fh / 2) * hPx).toDp() } + 18.dp
        } else 0.dp

        Box(
            Modifier.fillMaxSize().padding(horizontal = 22.dp),
            contentAlignment = align,
        ) {
            // Keyed on step. The new card fades in while rising from 1/8 of its height below. The
            // old card fades out faster while moving up by 1/8.
            AnimatedContent(
                targetState = step,
                label = "step",
                transitionSpec = {
                    (fadeIn(tween(260)) + slideInVertically(tween(280)) { it / 8 }) togetherWith
                        (fadeOut(tween(160)) + slideOutVertically(tween(180)) { -it / 8 })
                },
                modifier = Modifier.padding(top = topPad, bottom = bottomPad),
            ) { i ->
                val st = STEPS[i]
                // Content is built from i, the step this instance animates, so an outgoing card
                // keeps its own text during the transition.
                MagicCard(onClick = {}) {
                    // 进度点
                    Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
                        // Draws one dot per step. The dot for the shown step is widened to 22 dp
                        // at strong alpha, while the others stay 7 dp and faint.
                        STEPS.forEachIndexed { idx, _ ->
                            Box(
                                Modifier.padding(horizontal = 3.dp).size(width = if (idx == i) 22.dp else 7.dp, height = 7.dp)
                                    .clip(RoundedCornerShape(50)).background(
                                        if (idx == i) MagicColors.Blue.copy(alpha = 0.9f) else MagicColors.Blue.copy(alpha = 0.18f),
                                    ),
                            )
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Box(
                        Modifier.size(64.dp).clip(MagicShapes.circle)
                            .background(Brush.linearGradient(listOf(MagicColors.Blue, MagicColors.VioletLight))),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(iconByName(st.icon, MagicIcons.Sparkle), null,
                            tint = Color.White, modifier = Modifier.size(30.dp))
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(st.title, style = tk.mName, color = MagicColors.Ink, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(7.dp))
                    Text(st.desc, style = tk.mSub, color = MagicColors.InkSub, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                        // The skip text appears only before the last step and ends the tutorial
                        // directly from any of those steps.
                        if (!isLast) {
                            Text("跳过", style = tk.mName, color = MagicColors.InkHint,
                                modifier = Modifier.softPress(pressedScale = 0.9f) { viewModel.finishTutorial() })
                            Spacer(Modifier.width(18.dp))
                        }
                        // Performs the same action as tapping the background: it advances the
                        // step, or finishes the tutorial on the last step.
                        Box(
                            Modifier.softPress { if (isLast) viewModel.finishTutorial() else step++ }
                                .clip(MagicShapes.pill)
                                .background(Brush.linearGradient(listOf(MagicColors.Blue, MagicColors.VioletLight)))
                                .padding(horizontal = 22.dp, vertical = 11.dp),
                        ) {
                            // The label switches to the start wording only on the last step,
                            // matching the finish action above.
                            Text(if (isLast) "开始探索" else "下一步",
                                style = tk.mName, color = Color.White)
                        }
                    }
                }
            }
        }
    }
}
