/*
 * Adapts a per-session content-type function into an index-based callback, by reading items[index]
 * from the session list.
 */
package com.fenranix.app.ui.screens.subpage

import com.fenranix.app.data.model.MarketChatSession

internal class MarketChatsSubTypeLookup(
    private val contentType: (MarketChatSession) -> Any?,
    private val items: List<MarketChatSession>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])

}
