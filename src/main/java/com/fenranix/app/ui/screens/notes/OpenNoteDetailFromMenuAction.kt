/*
 * Makes the same pushSub call as OpenNoteDetailAction, passing "note-detail", the note's title and
 * its id.
 */
package com.fenranix.app.ui.screens.notes

import com.fenranix.app.ui.state.AppViewModel

internal class OpenNoteDetailFromMenuAction(private val viewModel: AppViewModel, private val note: com.fenranix.app.data.model.Note) : () -> Unit {
    override fun invoke() { viewModel.pushSub("note-detail", note.title, note.id) }
}
