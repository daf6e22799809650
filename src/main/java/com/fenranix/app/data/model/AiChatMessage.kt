/*
 * One chat message, timestamped by default at construction in epoch milliseconds.
 */
package com.fenranix.app.data.model

data class AiChatMessage(
    val role: String,
    val content: String,
    val ts: Long = System.currentTimeMillis()
)
