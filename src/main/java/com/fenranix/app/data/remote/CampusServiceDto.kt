/*
 * Serializable campus service record holding an id, an icon name, a title and two further text
 * fields.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CampusServiceDto(
    val id: String,
    val iconName: String,
    val title: String,
    val sub: String,
    val meta: String,
)
