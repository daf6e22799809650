package com.fenranix.app.data.model

// —— 二手交易 ——

data class MarketChatSession(
    val threadId: String,
    val itemId: String,
    val buyerId: String,
    val buyerName: String,
    val lastMessage: String,
    val lastAt: Long
)
