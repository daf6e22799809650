/*
 * Resolves a grid index to its note in items and returns that note's key.
 */
package com.fenranix.app.ui.screens.notes

import com.fenranix.app.data.model.Note

internal class AllNotesKeyWrapper(
    private val key: (Note) -> Any,
    private val items: List<Note>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
