/*
 * The kinds of AI task: show the result only, or write it into a note or a course.
 */
package com.fenranix.app.data.model

sealed interface AiTaskKind {
    data object Display : AiTaskKind
    data class AppendNote(val noteId: String) : AiTaskKind
    data class ReplaceNote(val noteId: String) : AiTaskKind
    data class NewNoteForCourse(val courseId: String) : AiTaskKind
}
