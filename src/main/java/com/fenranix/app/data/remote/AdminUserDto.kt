/*
 * Serializable user record; all fields but courses are required when decoding, and an absent
 * courses field decodes as an empty list.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AdminUserDto(
    val id: String,
    val name: String,
    val sid: String,
    val college: String,
    val role: String,
    val tier: String,
    val status: String,
    val courses: List<String> = emptyList()
)
