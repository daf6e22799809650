/*
 * Renders one note of a lazy grid as a NoteCard, taking the note from items by index and resolving
 * its course title from the current app state. A long press toggles the shared managing flag, and
 * a click runs OpenNoteDetailAction for that note.
 */
package com.fenranix.app.ui.screens.notes

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.fenranix.app.data.model.Note
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

internal class NoteGridItemContent(
    private val items: List<Note>,
    private val tokens: ThemeTokens,
    private val viewModel: AppViewModel,
    private val state: State<AppState>,
    private val managing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val note = items[index]
        // A blank courseId, or one with no matching online course, gives a null title.
        val courseTitle = note.courseId.takeIf { it.isNotBlank() }
            ?.let { courseId -> state.value.data.onlineCourses.firstOrNull { it.id == courseId }?.title }
        NoteCard(
            note = note,
            tokens = tokens,
            viewModel = viewModel,
            courseTitle = courseTitle,
            onLongPress = remember { { managing.value = !managing.value } },
            onClick = remember(viewModel, note) { OpenNoteDetailAction(viewModel, note) },
        )
    }
}
