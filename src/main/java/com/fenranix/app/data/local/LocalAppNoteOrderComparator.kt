/*
 * Sorts notes by their order field, smallest first.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.model.Note

class LocalAppNoteOrderComparator : Comparator<Note> {
    override fun compare(o1: Note, o2: Note): Int = o1.order.compareTo(o2.order)
}
