/*
 * Serializable on-disk form of one grade row, with defaults so JSON lacking those keys still
 * decodes.
 */
package com.fenranix.app.data.local

import kotlinx.serialization.Serializable

@Serializable
data class GradeRec(
    val term: String,
    val termCode: String = "",
    val course: String,
    val code: String = "",
    val score: String = "",
    val credits: Double = 0.0,
    val gpa: Double = 0.0,
    val creditGpa: Double = 0.0,
    val numeric: Boolean = true,
    val savedAt: Long = 0L,
)
