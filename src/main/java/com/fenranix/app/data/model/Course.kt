package com.fenranix.app.data.model

/** 课程表视图模型 */
data class Course(
    val id: String,
    val name: String,
    val teacher: String,
    val credits: Double = 0.0,
    val schedule: String = "",   // 展示用拼接串
    val code: String = "",
    // 结构化节次
    val sessions: List<CourseSession> = emptyList(),
    val classId: String = ""
)
