package com.fenranix.app.ui.screens.notes

/**
 * An index outside the list throws rather than returning null.
 */
class IndexedNoteItemNullLambda(private val items: List<com.fenranix.app.data.model.Note>) : Function1<Int, Any?> {
    // The item is read only to check the index; every item has a null content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
