/*
 * Describes one school as received from a remote source, decoded and encoded with
 * kotlinx.serialization.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input must carry id, name, short and colorHex; any other missing key decodes to its empty map,
 * list or string default.
 */
@Serializable
data class SchoolDto(
    val id: String,
    val name: String,
    @SerialName("short") val short: String,
    val colorHex: String,
    val features: Map<String, Boolean> = emptyMap(),
    val badge: String = "",
    val colleges: List<String> = emptyList(),
    val majors: List<String> = emptyList(),
    val campuses: List<String> = emptyList(),
    val emailDomains: List<String> = emptyList()
)
