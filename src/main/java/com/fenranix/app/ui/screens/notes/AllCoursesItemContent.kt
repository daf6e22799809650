/*
 * Draws one course card for a lazy grid cell. The index picks a course from items, and its online
 * counterpart is looked up in onlineCourses by course id. Tapping the card pushes a course-detail
 * sub-screen through the view model.
 */
package com.fenranix.app.ui.screens.notes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.fenranix.app.data.model.Course
import com.fenranix.app.data.model.OnlineCourse
import com.fenranix.app.data.model.partOf
import com.fenranix.app.ui.state.AppViewModel

internal class AllCoursesItemContent(
    private val items: List<Course>,
    private val onlineCourses: List<OnlineCourse>,
    private val viewModel: AppViewModel
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val course = items[index]
        // The same partOf result is passed to both the accent color and the card, so both use one
        // lookup.
        val online = onlineCourses.partOf(course.id)
        CourseCard(
            course = course,
            accent = courseColor(course.id, online),
            online = online,
            modifier = Modifier.fillMaxWidth(),
            onClick = { viewModel.pushSub("course-detail", course.name, course.id) }
        )
    }
}
