/*
 * Adapts an index-and-note key function to an index-only one by reading the note at that index
 * from items.
 */
package com.fenranix.app.ui.screens.notes

class IndexedNoteItemKeyLambda(private val key: (Int, com.fenranix.app.data.model.Note) -> Any, private val items: List<com.fenranix.app.data.model.Note>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
