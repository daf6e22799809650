/*
 * Returns null for every course, so all courses share one content type.
 */
package com.fenranix.app.ui.screens.notes

import com.fenranix.app.data.model.Course

internal object AllCoursesNullContentType : (Course) -> Nothing? {
    override fun invoke(item: Course): Nothing? = null
}
