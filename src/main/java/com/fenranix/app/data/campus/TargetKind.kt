/*
 * Lists the eight kinds of campus page a target can name.
 */
package com.fenranix.app.data.campus

enum class TargetKind {
    COURSE_TABLE,
    GRADES,
    EXAMS,
    ONLINE_COURSE,
    ONLINE_COURSE_LIVES,
    LIBRARY_SEATS,
    LIBRARY_RESERVE,
    LIBRARY_ACCOUNT,
}
