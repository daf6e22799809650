/*
 * Turns one press on the hub center button into either a tap or a hold-then-drag that picks a
 * radial slot. The press shrinks the button to 0.88, then waits up to longPressMs for a release. A
 * release in time calls onTap. A timeout starts drag mode, which reports slot indices through
 * onDrag and commits the last one through onDragCommit on release. All four return paths set the
 * scale back to 1.
 */
package com.fenranix.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope

/**
 * Single gesture for the hub center button: short tap or hold → drag to a radial action.
 */
internal suspend fun AwaitPointerEventScope.centerButtonPressGesture(
    longPressMs: Long,
    onTap: () -> Unit,
    layoutCount: Int,
    onDragStart: () -> Unit,
    minDistPx: Float,
    onDrag: (Int) -> Unit,
    onDragCommit: (Int) -> Unit,
    scope: CoroutineScope,
    pressScale: Animatable<Float, AnimationVector1D>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    centerButtonAnimatePress(scope, pressScale, 0.88f)
    val center = Offset(size.width / 2f, size.height / 2f)
    // A release before the long-press timeout counts as a tap.
    var cancelled = false
    // withTimeoutOrNull returns null both on timeout and when the block itself returns null, so
    // only the cancelled flag tells a cancelled press apart from a hold that outlasted
    // longPressMs.
    val early = withTimeoutOrNull(longPressMs) {
        centerButtonReleasedEarly().also { if (it == null) cancelled = true }
    }
    // Leaving the button or a release consumed elsewhere ends the gesture with neither tap nor drag.
    if (cancelled) {
        centerButtonAnimatePress(scope, pressScale, 1f)
        return
    }
    if (early != null) {
        centerButtonAnimatePress(scope, pressScale, 1f)
        onTap()
        return
    }
    // With no radial slots, a hold does nothing.
    if (layoutCount <= 0) {
        centerButtonAnimatePress(scope, pressScale, 1f)
        return
    }
    onDragStart()
    var lastIdx = radialIndexForVector(
        down.position.x - center.x,
        down.position.y - center.y,
        layoutCount,
        minDistPx,
    )
    onDrag(lastIdx)

    while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer drops out of the event, the loop ends without calling
        // onDragCommit.
        val tracked = event.changes.firstOrNull { it.id == down.id } ?: break
        lastIdx = radialIndexForVector(
            tracked.position.x - center.x,
            tracked.position.y - center.y,
            layoutCount,
            minDistPx,
        )
        if (tracked.pressed) {
            onDrag(lastIdx)
            tracked.consume()
        } else {
            onDragCommit(lastIdx)
            tracked.consume()
            break
        }
    }
    centerButtonAnimatePress(scope, pressScale, 1f)
}
