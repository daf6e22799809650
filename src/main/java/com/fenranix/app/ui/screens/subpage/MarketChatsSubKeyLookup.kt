/*
 * Adapts a per-session key function into an index-based key callback, by reading items[index] from
 * the session list.
 */
package com.fenranix.app.ui.screens.subpage

import com.fenranix.app.data.model.MarketChatSession

internal class MarketChatsSubKeyLookup(
    private val key: (MarketChatSession) -> Any,
    private val items: List<MarketChatSession>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])

}
