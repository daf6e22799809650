/*
 * Serializable course record for remote data; only id, name and teacher are required, and the
 * other fields take their defaults when absent from the input.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Sessions stay a raw string that defaults to "[]".
 */
@Serializable
data class CourseDto(
    val id: String,
    val name: String,
    val teacher: String,
    val credits: Double = 0.0,
    val schedule: String = "",
    val code: String = "",
    val sessions: String = "[]",
    val ownerId: String? = null,
    /** 在线课的班级 id；课表同步推上去、拉回来时带着它，在线课才能由课程派生。 */
    val classId: String = "",
)
