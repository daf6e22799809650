/*
 * Lightweight conversation summary: id, title, last update time and an optional preview.
 */
package com.fenranix.app.data.model

data class AiConversationMeta(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val preview: String = ""
)
