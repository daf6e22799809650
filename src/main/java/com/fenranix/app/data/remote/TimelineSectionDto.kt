/*
 * Serializable timeline section; now and items default when missing from input.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TimelineSectionDto(
    val section: String,
    val now: Boolean = false,
    val items: List<TimelineItemDto> = emptyList()
)
