/*
 * Serializable share record; code, expiresAt and createdAt fall back to empty or zero when omitted
 * from input.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ShareDto(
    val id: String,
    val name: String,
    val kind: String,
    val token: String,
    val link: String,
    val code: String = "",
    val expiresAt: Long = 0,
    val createdAt: Long = 0
)
