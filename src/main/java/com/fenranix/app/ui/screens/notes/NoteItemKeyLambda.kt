/*
 * Turns a note key function into an index-based one by reading the note from items.
 */
package com.fenranix.app.ui.screens.notes

class NoteItemKeyLambda(private val key: (com.fenranix.app.data.model.Note) -> Any, private val items: List<com.fenranix.app.data.model.Note>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
