/*
 * Draws one note card for a lazy grid cell. The card is labelled with the title of the note's
 * course and opens a note-detail sub-screen when tapped.
 */
package com.fenranix.app.ui.screens.notes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.fenranix.app.data.model.Note
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

internal class AllNotesItemContent(
    private val items: List<Note>,
    private val tokens: ThemeTokens,
    private val viewModel: AppViewModel,
    private val state: State<AppState>
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val note = items[index]
        // A blank courseId means the note has no course, so no lookup is done and courseTitle is
        // null.
        val courseId = note.courseId.ifBlank { null }
        val name = if (courseId == null) null else {
            // Online courses take priority: if one has this id, its title is used. Otherwise a
            // regular course's name is used, and if neither matches, the result is null.
            state.value.data.onlineCourses.firstOrNull { it.id == courseId }?.title
                ?: state.value.data.courses.firstOrNull { it.id == courseId }?.name
        }
        NoteCard(
            note = note,
            tokens = tokens,
            viewModel = viewModel,
            courseTitle = name,
            onLongPress = {},
            onClick = { viewModel.pushSub("note-detail", note.title, note.id) }
        )
    }
}
