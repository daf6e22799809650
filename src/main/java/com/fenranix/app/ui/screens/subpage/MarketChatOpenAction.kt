/*
 * A no-argument click callback that opens the "market-chat" sub page for one buyer of one item.
 */
package com.fenranix.app.ui.screens.subpage

import com.fenranix.app.data.model.MarketChatSession
import com.fenranix.app.ui.state.AppViewModel

internal class MarketChatOpenAction(
    private val viewModel: AppViewModel,
    private val session: MarketChatSession,
    private val itemId: String,
) : () -> Unit {
    /**
     * Packs both ids into one argument joined by "|", so item 42 and buyer b7 give "42|b7".
     */
    override fun invoke() = viewModel.pushSub("market-chat", "与${session.buyerName}协商", "$itemId|${session.buyerId}")
}
