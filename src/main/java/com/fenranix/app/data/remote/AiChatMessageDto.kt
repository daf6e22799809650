/*
 * Serializable chat message holding role, content and a Long ts, all three required when decoding.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AiChatMessageDto(
    val role: String,
    val content: String,
    val ts: Long
)
