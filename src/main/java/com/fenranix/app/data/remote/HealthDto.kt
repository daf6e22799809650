/*
 * Serializable health payload carrying a status, name, version, a numeric time and nested counts.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HealthDto(
    val status: String,
    val name: String,
    val version: String,
    val time: Long,
    val counts: CountsDto,
)
