package com.fenranix.app.data.model

/** 考试。 */
data class Exam(
    val course: String, val term: String = "", val time: String = "",
    val date: String = "", val location: String = "", val seat: String = "", val teacher: String = "",
    val done: Boolean = false,
)
