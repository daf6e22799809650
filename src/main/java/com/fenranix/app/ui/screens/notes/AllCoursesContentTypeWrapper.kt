/*
 * Maps a grid index to its course in items, then to that course's content type.
 */
package com.fenranix.app.ui.screens.notes

import com.fenranix.app.data.model.Course

internal class AllCoursesContentTypeWrapper(
    private val contentType: (Course) -> Any?,
    private val items: List<Course>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
