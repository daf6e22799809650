package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Serializable representation of a message.
 */
@Serializable
data class MessageDto(
    val id: String,
    val threadId: String,
    val senderId: String,
    val senderName: String,
    val content: String,
    val sentAt: Long = 0L,
    val participants: List<String> = emptyList(),
)
