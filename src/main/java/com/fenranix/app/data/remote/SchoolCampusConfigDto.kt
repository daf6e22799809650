/*
 * Carries one school's campus settings as a kotlinx.serialization data class.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only schoolId is required; any other key missing from decoded input falls back to an empty
 * string, list or map.
 */
@Serializable
data class SchoolCampusConfigDto(
    val schoolId: String,
    val casEntryUrl: String = "",
    val loginUrlContains: List<String> = emptyList(),
    val loginFillJs: String = "",
    val targets: Map<String, AuthTargetDto> = emptyMap(),
    val libraryReserveUrl: String = "",
    val librarySeatRegex: List<String> = emptyList(),
)
