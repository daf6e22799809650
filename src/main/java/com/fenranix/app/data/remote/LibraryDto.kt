/*
 * Serializable school record holding seat areas; only schoolId lacks a default value.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LibraryDto(
    val schoolId: String,
    val reserveUrl: String = "",
    val areas: List<SeatAreaDto> = emptyList(),
    val scrapedAt: Long = 0L
)
