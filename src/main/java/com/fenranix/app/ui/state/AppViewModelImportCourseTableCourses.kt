/*
 * Parses course-table bytes as PDF or CSV; any parser exception becomes an empty list, which looks
 * the same as a table with no courses.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.campus.CourseTableImport
import com.fenranix.app.data.model.Course

internal fun parseCourseTable(isPdf: Boolean, bytes: ByteArray): List<Course> =
    runCatching { if (isPdf) CourseTableImport.parsePdf(bytes) else CourseTableImport.parseCsv(bytes) }
        .getOrDefault(emptyList())
