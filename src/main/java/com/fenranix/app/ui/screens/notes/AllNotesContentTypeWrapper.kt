/*
 * Maps a grid index to its note in items, then to that note's content type.
 */
package com.fenranix.app.ui.screens.notes

import com.fenranix.app.data.model.Note

internal class AllNotesContentTypeWrapper(
    private val contentType: (Note) -> Any?,
    private val items: List<Note>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
