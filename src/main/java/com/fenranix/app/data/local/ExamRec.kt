/*
 * JSON-serializable form of one exam: the Exam fields plus a savedAt timestamp, which defaults to
 * zero when absent.
 */
package com.fenranix.app.data.local

import kotlinx.serialization.Serializable

@Serializable
data class ExamRec(
    val course: String,
    val term: String = "",
    val time: String = "",
    val date: String = "",
    val location: String = "",
    val seat: String = "",
    val teacher: String = "",
    val done: Boolean = false,
    val savedAt: Long = 0L,
)
