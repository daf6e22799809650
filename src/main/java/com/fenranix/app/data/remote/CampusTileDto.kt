/*
 * Serializable campus tile holding an id, an icon name, a label and a tint string.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CampusTileDto(
    val id: String,
    val iconName: String,
    val label: String,
    val tintHex: String,
)
