/*
 * Builds one chat session per thread for a single item from each upstream batch, and emits the
 * sessions latest first. Each thread's newest message by sentAt supplies the preview text and
 * timestamp.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.db.entity.MessageEntity
import com.fenranix.app.data.model.MarketChatSession

import kotlinx.coroutines.flow.FlowCollector

class ObserveItemSessionsCollector(
    private val collector: FlowCollector<List<MarketChatSession>>,
    private val store: LocalStore,
    private val prefix: String,
    private val itemId: String,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        val grouped = value.map { store.toChatMessage(it) }.groupBy { it.threadId }
        val sessions =
            grouped.mapNotNull { (threadId, messages) ->
                // The part of the thread id after the prefix is the buyer's sender id
                val buyerId = threadId.removePrefix(prefix)
                // A thread id equal to the prefix leaves a blank buyer id, so that thread is
                // skipped.
                if (buyerId.isBlank()) return@mapNotNull null
                val last = messages.maxByOrNull { it.sentAt } ?: return@mapNotNull null
                // The name comes from the buyer's first message in list order; a missing or blank
                // name falls back to the fixed label.
                val buyerName = messages.firstOrNull { msg -> msg.senderId == buyerId }?.senderName?.takeIf { it.isNotBlank() } ?: "买家"
                MarketChatSession(threadId, itemId, buyerId, buyerName, last.content, last.sentAt)
            }.sortedWith(MarketChatSessionLastAtComparator())
        collector.emit(sessions)
    }
}
