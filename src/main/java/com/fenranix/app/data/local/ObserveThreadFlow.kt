/*
 * Each collect call collects the upstream message flow through an ObserveThreadCollector, so
 * callers see every batch converted to chat messages in upstream order.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.db.entity.MessageEntity
import com.fenranix.app.data.model.ChatMessage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveThreadFlow(
    private val upstream: Flow<List<MessageEntity>>,
    private val store: LocalStore,
) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        upstream.collect(ObserveThreadCollector(collector, store))
    }
}
