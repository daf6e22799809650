/*
 * Adapts a per-note span function to the grid's index-based span callback. The index picks a note
 * from items, and the scope is passed through unchanged.
 */
package com.fenranix.app.ui.screens.notes

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.fenranix.app.data.model.Note

internal class AllNotesSpanWrapper(
    private val span: (LazyGridItemSpanScope, Note) -> GridItemSpan,
    private val items: List<Note>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(scope, items[index])
}
