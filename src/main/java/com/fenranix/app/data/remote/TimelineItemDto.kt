/*
 * Serializable timeline entry with five required strings and four boolean flags, which default to
 * false when missing from decoded input.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TimelineItemDto(
    val id: String,
    val type: String,
    val title: String,
    val sub: String,
    val time: String,
    val done: Boolean = false,
    val soon: Boolean = false,
    val urgent: Boolean = false,
    val playing: Boolean = false
)
