package com.fenranix.app.data.model

// AI 会话数据模型
data class AiConversation(
    val id: String,
    val title: String,
    val modelId: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val messages: List<AiChatMessage> = emptyList()
)
