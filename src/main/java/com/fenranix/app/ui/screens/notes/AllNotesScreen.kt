/*
 * Shows every note in a fixed two-column grid built from the view model's current state. The note
 * list is read once per recomposition. That same list is handed to the key, span and content-type
 * helpers and to the item content, so all of them index one snapshot. An empty list gets a single
 * full-width placeholder instead.
 */
package com.fenranix.app.ui.screens.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/** 全部笔记：两列网格，点开进笔记详情。 */
@Composable
fun AllNotesScreen(viewModel: AppViewModel) {
    val t = LocalTokens.current
    val state = viewModel.state.collectAsState()
    val notes = state.value.data.notes
    LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val content = AllNotesItemContent(notes, t, viewModel, state)
        items(
            count = notes.size,
            key = AllNotesKeyWrapper({ it.id }, notes),
            span = AllNotesSpanWrapper(noteSpan, notes),
            contentType = AllNotesContentTypeWrapper(AllNotesNullContentType, notes),
        ) { i -> content(this, i) }
        // maxLineSpan makes the placeholder cover both columns, so it sits across the grid instead
        // of in the left cell.
        if (notes.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { NotesEmpty() }
    }
}
