/*
 * Holds the shared durations, easing curves and ready-made enter/exit transitions for the
 * navigation layer, so screens combine named pieces instead of building tweens inline. Fixed
 * transitions are vals built once, when the object is first used. Transitions that depend on a
 * transform origin, a drop distance or a direction are functions that return a new transition on
 * each call. The functions ending in Transform pair an enter with an exit through togetherWith,
 * for use as an AnimatedContent transitionSpec.
 */
package com.fenranix.app.ui.navigation

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.ui.graphics.TransformOrigin

/**
 * 导航过渡统一调度。
 */
object Motion {
    /** 子页前进/后退时长。 */
    const val Nav = 400
    /** 子页缩放进入/退出时长。 */
    const val NavZoom = 320
    /** 模态滑入/滑出时长。 */
    const val Modal = 380
    /** Tab 切换。 */
    const val Tab = 300
    /**
     * Plain fade length shared by the modal enter and exit, both sides of the auth switch and the
     * tab exit fade, so modal fades end well before the 380 ms slide does.
     */
    const val Fade = 240
    const val ParallaxFraction = 0.28f
    const val ScrimAlpha = 0.16f

    /** 标准缓动（[cubic-bezier(.32,.72,0,1)]）。 */
    val Standard: Easing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)

    /** 加速缓动（[cubic-bezier(.4,0,1,1)]）。 */
    val Accelerate: Easing = CubicBezierEasing(0.4f, 0f, 1f, 1f)

    /** 子页前进：从右侧推入，[Standard] 曲线。 */
    val subpageEnter: EnterTransition = slideInHorizontally(tween(Nav, easing = Standard)) { it }
    /** 子页后退：向右推出。 */
    val subpageExit: ExitTransition = slideOutHorizontally(tween(Nav, easing = Standard)) { it }

    /** 模态进入：自下滑入 + 淡入。 */
    val modalEnter: EnterTransition = slideInVertically(tween(Modal, easing = Standard)) { it } +
        fadeIn(tween(Fade))

    /** 模态退出：向下滑出 + 淡出。 */
    val modalExit: ExitTransition = slideOutVertically(tween(Modal, easing = Standard)) { it } +
        fadeOut(tween(Fade))

    /** 顶部岛屿下落动效用的缓动，末段略有回弹。 */
    val IslandDrop: Easing = CubicBezierEasing(0.2f, 0.9f, 0.3f, 1.1f)

    /** 子页进入：从 [origin] 处放大 + 淡入。 */
    fun subpageZoomEnter(origin: TransformOrigin): EnterTransition =
        scaleIn(tween(NavZoom, easing = Standard), initialScale = 0.12f, transformOrigin = origin) +
            fadeIn(tween(200, easing = Standard))

    /** 子页退出：向 [origin] 处缩小 + 淡出。 */
    fun subpageZoomExit(origin: TransformOrigin): ExitTransition =
        scaleOut(tween(NavZoom, easing = Standard), targetScale = 0.12f, transformOrigin = origin) +
            fadeOut(tween(180, easing = Standard))

    /** 岛屿进入：从顶部向下 [dropPx] 落下，同时淡入并轻微放大。 */
    fun islandDropEnter(dropPx: Int): EnterTransition =
        fadeIn(tween(280, easing = IslandDrop)) +
            slideInVertically(tween(280, easing = IslandDrop)) { -dropPx } +
            scaleIn(tween(280, easing = IslandDrop), initialScale = 0.96f, transformOrigin = TransformOrigin(0.5f, 0f))

    /** 岛屿退出：向上收起 [dropPx]，同时淡出并轻微缩小。 */
    fun islandDropExit(dropPx: Int): ExitTransition =
        fadeOut(tween(180, easing = IslandDrop)) +
            slideOutVertically(tween(180, easing = IslandDrop)) { -dropPx } +
            scaleOut(tween(180, easing = IslandDrop), targetScale = 0.96f, transformOrigin = TransformOrigin(0.5f, 0f))

    /** 启动页 → 认证：交叉淡入淡出。 */
    fun bootTransform(): ContentTransform =
        fadeIn(tween(420, easing = Standard)) togetherWith
            /**
             * The old content fades out in 320 ms while the new one takes 420 ms, so the splash is
             * mostly gone before the auth screen is fully opaque.
             */
            fadeOut(tween(320, easing = Standard))

    /** 认证阶段切换：淡入 + 轻微放大，旧页淡出。 */
    fun authTransform(): ContentTransform =
        (fadeIn(tween(Fade)) + scaleIn(tween(Fade, easing = Standard), initialScale = 0.98f)) togetherWith
            /**
             * Only the entering side scales, from 0.98 to 1; the outgoing page just fades, and
             * both run over the same 240 ms.
             */
            fadeOut(tween(Fade))

    /** Tab 切换：forward 决定滑动方向。 */
    fun tabTransform(forward: Boolean): ContentTransform {
        val dir = if (forward) 1 else -1
        // it is the full content width and the division is integer: for width 1080 and forward
        // true, the new tab enters from +360 px and the old one leaves toward -360 px; with
        // forward false both signs flip.
        return (slideInHorizontally(tween(Tab, easing = Standard)) { it / 3 * dir } +
            fadeIn(tween(Tab))) togetherWith
            (slideOutHorizontally(tween(Tab, easing = Standard)) { -(it / 3) * dir } +
                fadeOut(tween(Fade)))
    }
}
