/*
 * Ends a drag by resetting the drag index and offset, then handing the view model the ids of all
 * notes in their current order.
 */
package com.fenranix.app.ui.screens.notes

import com.fenranix.app.ui.state.AppViewModel

internal class NoteDragEndAction(private val viewModel: AppViewModel, private val items: androidx.compose.runtime.snapshots.SnapshotStateList<com.fenranix.app.data.model.Note>, private val dragIndexState: androidx.compose.runtime.MutableState<Int>, private val dragOffsetState: androidx.compose.runtime.MutableState<Float>) : () -> Unit {
    override fun invoke() {
        dragIndexState.value = -1; dragOffsetState.value = 0f
        // The full id list is sent, not just the moved note, so the view model gets the whole new
        // order at once.
        viewModel.reorderNotes(items.map { it.id })
    }
}
