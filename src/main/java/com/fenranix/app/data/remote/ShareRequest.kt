/*
 * Serializable request carrying a share id, with code and expiresInDays defaulting to empty and
 * zero.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ShareRequest(
    val id: String,
    val code: String = "",
    val expiresInDays: Int = 0
)
