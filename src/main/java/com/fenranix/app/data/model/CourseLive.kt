package com.fenranix.app.data.model

/** 课程直播列表 */
data class CourseLive(
    val id: String,
    val title: String,
    val time: String = "",
    val status: String = "",
    val detailUrl: String = ""
)
