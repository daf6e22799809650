/*
 * Seat area snapshot: name, free and total counts, with lonely defaulting to -1 and occupied to an
 * empty map.
 */
package com.fenranix.app.data.model

data class SeatArea(
    val name: String,
    val free: Int,
    val total: Int,
    val lonely: Int = -1,
    val occupied: Map<String, Boolean> = emptyMap(),
)
