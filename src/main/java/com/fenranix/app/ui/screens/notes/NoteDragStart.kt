/*
 * Starts a note drag. It records where the dragged note sits in items and resets the accumulated
 * offset to zero.
 */
package com.fenranix.app.ui.screens.notes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import com.fenranix.app.data.model.Note

internal class NoteDragStart(
    private val items: SnapshotStateList<Note>,
    private val note: Note,
    private val dragIndex: MutableState<Int>,
    private val dragOffset: MutableState<Float>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The note is matched by id, not by reference, and the result is -1 if it is no longer in
        // items.
        dragIndex.value = items.indexOfFirst { it.id == note.id }
        dragOffset.value = 0f
    }
}
