/*
 * Forwards each upstream batch of message entities as chat messages converted by the store, in
 * upstream order, because no sorting is applied.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.db.entity.MessageEntity
import com.fenranix.app.data.model.ChatMessage

import kotlinx.coroutines.flow.FlowCollector

class ObserveThreadCollector(
    private val collector: FlowCollector<List<ChatMessage>>,
    private val store: LocalStore,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        collector.emit(value.map { store.toChatMessage(it) })
    }
}
