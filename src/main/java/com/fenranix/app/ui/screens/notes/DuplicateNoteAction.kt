/*
 * Click handler that asks the view model to duplicate the captured note, passing only its id.
 */
package com.fenranix.app.ui.screens.notes

import com.fenranix.app.ui.state.AppViewModel

internal class DuplicateNoteAction(private val viewModel: AppViewModel, private val note: com.fenranix.app.data.model.Note) : Function0<Unit> {
    override fun invoke() { viewModel.duplicateNote(note.id) }
}
