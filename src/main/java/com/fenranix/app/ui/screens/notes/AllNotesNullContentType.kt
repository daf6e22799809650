/*
 * Returns null for every note, so all notes share one content type.
 */
package com.fenranix.app.ui.screens.notes

import com.fenranix.app.data.model.Note

internal object AllNotesNullContentType : (Note) -> Nothing? {
    override fun invoke(item: Note): Nothing? = null
}
