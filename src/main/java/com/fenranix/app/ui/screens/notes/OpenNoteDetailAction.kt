/*
 * Calls pushSub on the view model with "note-detail", the note's title and its id.
 */
package com.fenranix.app.ui.screens.notes

import com.fenranix.app.ui.state.AppViewModel

internal class OpenNoteDetailAction(private val viewModel: AppViewModel, private val note: com.fenranix.app.data.model.Note) : () -> Unit {
    override fun invoke() { viewModel.pushSub("note-detail", note.title, note.id) }
}
