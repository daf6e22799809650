package com.fenranix.app.ui.screens.subpage

import com.fenranix.app.data.model.ChatMessage

/**
 * Returns null for every message, whatever its content.
 */
internal object MarketChatSubNoKey : (ChatMessage) -> Nothing? {
    override fun invoke(p1: ChatMessage) = null

}
