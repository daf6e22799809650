/*
 * Serializable platform entry whose five string fields are all required, so decoding fails when
 * any is missing.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoursePlatformDto(
    val id: String,
    val name: String,
    val sub: String,
    val colorHex: String,
    val iconName: String,
)
