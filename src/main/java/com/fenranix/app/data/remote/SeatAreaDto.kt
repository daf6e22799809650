/*
 * Holds one seating area's counts, decoded from remote data by kotlinx.serialization.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only lonely and occupied may be missing; they then become -1 and an empty map.
 */
@Serializable
data class SeatAreaDto(
    val name: String,
    val free: Int,
    val total: Int,
    val lonely: Int = -1,
    val occupied: Map<String, Boolean> = emptyMap()
)
