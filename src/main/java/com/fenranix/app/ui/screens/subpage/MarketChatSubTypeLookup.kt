/*
 * Adapts a per-message content-type function into an index-based callback, by reading
 * items[index].
 */
package com.fenranix.app.ui.screens.subpage

import com.fenranix.app.data.model.ChatMessage

internal class MarketChatSubTypeLookup(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])

}
