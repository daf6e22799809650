/*
 * Serializable AI conversation record; only id and title must be present when decoding.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to empty model, zero timestamps and no messages.
 */
@Serializable
data class AiConversationDto(
    val id: String,
    val title: String,
    val modelId: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val messages: List<AiChatMessageDto> = emptyList(),
)
