/*
 * Adapts a note content-type function to an index lookup; an index outside items throws.
 */
package com.fenranix.app.ui.screens.notes

class NoteItemContentTypeLambda(private val contentType: (com.fenranix.app.data.model.Note) -> Any?, private val items: List<com.fenranix.app.data.model.Note>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
