/*
 * Describes one online course record for kotlinx.serialization; every field except live has no
 * default, so each must be present when decoding.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OnlineCourseDto(
    val id: String,
    val platform: String,
    val title: String,
    val teacher: String,
    val colorHex: String,
    val progress: Float,
    val lecture: String,
    val dur: Int,
    val at: Int,
    val updated: String,
    /** Optional in the payload; absent means false. */
    val live: Boolean = false,
)
