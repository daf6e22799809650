/*
 * Orders exams by comparing date strings lexically. A blank date becomes "9999", so it sorts after
 * dates that start with a lower digit.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.Exam

/**
 * 按日期升序，无日期的排最后。
 */
class ExamDateComparator : Comparator<Exam> {
    override fun compare(a: Exam, b: Exam): Int {
        val da = a.date.ifBlank { NO_DATE }
        val db = b.date.ifBlank { NO_DATE }
        return compareValues(da, db)
    }

    private companion object {
        const val NO_DATE = "9999"
    }
}
