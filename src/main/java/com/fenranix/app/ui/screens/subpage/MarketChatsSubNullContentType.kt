/*
 * Gives every market chat session a null content type.
 */
package com.fenranix.app.ui.screens.subpage

import com.fenranix.app.data.model.MarketChatSession

internal object MarketChatsSubNullContentType : (MarketChatSession) -> Nothing? {
    override fun invoke(item: MarketChatSession) = null

}
