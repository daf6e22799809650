/*
 * Serializable event record; since no property has a default, kotlinx.serialization fails decoding
 * when any field is missing.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class IslandEventDto(
    val id: String,
    val type: String,
    val title: String,
    val sub: String,
    val time: String,
    val minutesAway: Int,
    val action: String
)
