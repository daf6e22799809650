/*
 * One message in a thread; sentAt defaults to current epoch milliseconds at construction.
 */
package com.fenranix.app.data.model

data class ChatMessage(
    val id: String,
    val threadId: String,
    val senderId: String,
    val senderName: String,
    val content: String,
    val sentAt: Long = System.currentTimeMillis()
)
