/*
 * Adapts a per-message key function into the index-based key callback a lazy list needs, by
 * reading items[index].
 */
package com.fenranix.app.ui.screens.subpage

import com.fenranix.app.data.model.ChatMessage

internal class MarketChatSubKeyLookup(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])

}
