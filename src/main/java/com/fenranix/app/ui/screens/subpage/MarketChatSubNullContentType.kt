/*
 * Gives every chat message a null content type.
 */
package com.fenranix.app.ui.screens.subpage

import com.fenranix.app.data.model.ChatMessage

internal object MarketChatSubNullContentType : (ChatMessage) -> Nothing? {
    override fun invoke(item: ChatMessage) = null

}
