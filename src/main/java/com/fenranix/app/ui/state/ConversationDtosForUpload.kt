/*
 * Converts each listed stored conversation into a DTO, keeping the store's listing order.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.remote.AiConversationDto
import com.fenranix.app.data.remote.toDto

internal suspend fun AppViewModel.conversationDtosForUpload(): List<AiConversationDto> {
    val snapshot = mutableListOf<AiConversationDto>()
    conversationStore.list().forEach { meta ->
        val conversation = conversationStore.load(meta.id) ?: return@forEach
        snapshot += conversation.toDto()
    }
    return snapshot
}
