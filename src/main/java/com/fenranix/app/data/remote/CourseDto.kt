package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding; sessions stays raw text, "[]" if missing.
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
)
