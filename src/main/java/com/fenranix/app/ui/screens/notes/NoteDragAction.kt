/*
 * Handles each drag movement of a note row. It adds the vertical movement to the shared offset
 * and, when that offset passes half a row, moves the dragged note one place in the shared list.
 */
package com.fenranix.app.ui.screens.notes

internal class NoteDragAction(
    private val rowHpx: Float,
    private val items: androidx.compose.runtime.snapshots.SnapshotStateList<com.fenranix.app.data.model.Note>,
    private val dragOffsetState: androidx.compose.runtime.MutableState<Float>,
    private val dragIndexState: androidx.compose.runtime.MutableState<Int>
) : (androidx.compose.ui.input.pointer.PointerInputChange, androidx.compose.ui.geometry.Offset) -> Unit {
    override fun invoke(change: androidx.compose.ui.input.pointer.PointerInputChange, offset: androidx.compose.ui.geometry.Offset) {
        // Consuming the change keeps other pointer handlers from acting on the same movement.
        change.consume()
        // Only the vertical component counts, so sideways movement never causes a swap.
        dragOffsetState.value += offset.y
        // Once the drag passes half a row, the dragged note swaps with its neighbour.
        when {
            dragOffsetState.value > rowHpx / 2 && dragIndexState.value < items.lastIndex -> {
                // At most one swap happens per call, and at the ends of the list no swap happens,
                // so the offset just keeps growing.
                items.add(dragIndexState.value + 1, items.removeAt(dragIndexState.value))
                // Taking off a full row makes the offset relative to the new slot: with rowHpx 100
                // and an offset of 60 at index 2, the note moves to index 3 and the offset becomes
                // -40.
                dragIndexState.value += 1; dragOffsetState.value -= rowHpx
            }
            dragOffsetState.value < -rowHpx / 2 && dragIndexState.value > 0 -> {
                items.add(dragIndexState.value - 1, items.removeAt(dragIndexState.value))
                dragIndexState.value -= 1; dragOffsetState.value += rowHpx
            }
        }
    }
}
