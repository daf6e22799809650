/*
 * Turns horizontal drags on the nav bar into a rotation counted in page slots. Each drag delta is
 * consumed and snapped onto rotAnim. When the drag ends, the rotation is rounded, wrapped into an
 * index of order, settled and reported through onChange.
 */
package com.fenranix.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.fenranix.app.ui.state.MainPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

internal suspend fun PointerInputScope.navBarDragGesture(
    dragging: MutableState<Boolean>,
    rotAnim: Animatable<Float, AnimationVector1D>,
    n: Int,
    scope: CoroutineScope,
    onChange: (MainPage) -> Unit,
    order: List<MainPage>,
    slotPx: Float,
) {
    detectHorizontalDragGestures(
        onDragStart = { navBarDragging(dragging, true) },
        onDragEnd = {
            navBarDragging(dragging, false)
            val rounded = rotAnim.value.roundToInt()
            // Wrap into 0 until n, also for negative rotation.
            val newIdx = ((rounded % n) + n) % n
            scope.launch { navBarRotateSettle(rotAnim, rounded) }
            onChange(order[newIdx])
        },
        onDragCancel = { navBarDragging(dragging, false) },
        onHorizontalDrag = { change, dragAmount ->
            change.consume()
            scope.launch { navBarDragSnap(rotAnim, dragAmount, slotPx) }
        },
    )
}

internal fun navBarDragging(dragging: MutableState<Boolean>, value: Boolean) {
    dragging.value = value
}
