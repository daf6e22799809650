/*
 * Returns notes from localStore as stored, with no remote fetch.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.Note

suspend fun AppViewModel.loadLocalNotes(): List<Note> = localStore.notes()
