/*
 * Sorts notes by order, smallest first; equal orders compare as zero.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.model.Note

class NotesOrderComparator : Comparator<Note> {
    override fun compare(o1: Note, o2: Note): Int = o1.order.compareTo(o2.order)
}
