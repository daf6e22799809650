/*
 * Pointer input block that begins a drag only after a long press and gives all four drag callbacks
 * the same items, index and offset states. The start callback is given this row's note, each move
 * may swap neighbouring rows, the end callback resets and saves the order through the view model,
 * and cancel only resets.
 */
package com.fenranix.app.ui.screens.notes

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import com.fenranix.app.ui.state.AppViewModel

internal class NoteDragGestureHandler(
    private val items: androidx.compose.runtime.snapshots.SnapshotStateList<com.fenranix.app.data.model.Note>,
    private val note: com.fenranix.app.data.model.Note,
    private val dragIndexState: androidx.compose.runtime.MutableState<Int>,
    private val dragOffsetState: androidx.compose.runtime.MutableState<Float>,
    private val viewModel: AppViewModel,
    private val rowHpx: Float
) : suspend (androidx.compose.ui.input.pointer.PointerInputScope) -> kotlin.Unit {
    override suspend fun invoke(scope: androidx.compose.ui.input.pointer.PointerInputScope) {
        // This call suspends while it waits for gestures, so invoke keeps running for as long as
        // the pointer input scope is active.
        scope.detectDragGesturesAfterLongPress(
            onDragStart = NoteDragStart(items, note, dragIndexState, dragOffsetState),
            onDragEnd = NoteDragEndAction(viewModel, items, dragIndexState, dragOffsetState),
            onDragCancel = NoteDragCancelAction(dragIndexState, dragOffsetState),
            onDrag = NoteDragAction(rowHpx, items, dragOffsetState, dragIndexState)
        )
    }
}
