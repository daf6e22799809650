/*
 * Resolves a grid index to its course in items and returns that course's key.
 */
package com.fenranix.app.ui.screens.notes

import com.fenranix.app.data.model.Course

internal class AllCoursesKeyWrapper(
    private val key: (Course) -> Any,
    private val items: List<Course>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
