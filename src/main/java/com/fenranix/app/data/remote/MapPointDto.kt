/*
 * Decoded map point; only id and name are required, and any other absent key becomes an empty
 * string or 0.0.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MapPointDto(
    val id: String,
    val name: String,
    val category: String = "",
    val lng: Double = 0.0,
    val lat: Double = 0.0,
    val address: String = "",
    val description: String = "",
)
