/*
 * Returns the exams from the given ExamStore synchronously and passes the store's list on
 * unchanged.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.local.ExamStore
import com.fenranix.app.data.model.Exam

/** 从 ExamStore 读取全部考试。 */
internal class LoadExams(
    private val eStore: ExamStore,
) {
    operator fun invoke(): List<Exam> = eStore.exams()
}
