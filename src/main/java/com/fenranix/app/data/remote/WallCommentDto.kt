/*
 * Holds one decoded wall comment; every key except authorAvatar must be present, and a missing
 * avatar becomes an empty string.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class WallCommentDto(
    val id: String,
    val authorName: String,
    val authorColorHex: String,
    val content: String,
    val createdAt: Long,
    val authorAvatar: String = "",
)
