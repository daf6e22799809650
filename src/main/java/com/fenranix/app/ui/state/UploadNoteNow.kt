/*
 * Delegates the upload of one note, given by id, to the sync manager.
 */
package com.fenranix.app.ui.state

internal suspend fun AppViewModel.uploadNoteNow(noteId: String) {
    syncManager.uploadNote(noteId)
}
