/*
 * Each collect call collects the upstream message flow through an ObserveItemSessionsCollector
 * bound to the same prefix and itemId. Callers therefore receive session lists rather than raw
 * messages.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.db.entity.MessageEntity
import com.fenranix.app.data.model.MarketChatSession

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveItemSessionsFlow(
    private val upstream: Flow<List<MessageEntity>>,
    private val store: LocalStore,
    private val prefix: String,
    private val itemId: String,
) : Flow<List<MarketChatSession>> {
    override suspend fun collect(collector: FlowCollector<List<MarketChatSession>>) {
        upstream.collect(ObserveItemSessionsCollector(collector, store, prefix, itemId))
    }
}
