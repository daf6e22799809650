/*
 * Each collect call collects the upstream entity flow through an ObserveEventsCollector, so every
 * list reaches the caller as events sorted by the store-derived key.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.db.entity.EventEntity
import com.fenranix.app.data.model.EventItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveEventsFlow(
    private val upstream: Flow<List<EventEntity>>,
    private val store: LocalStore,
) : Flow<List<EventItem>> {
    override suspend fun collect(collector: FlowCollector<List<EventItem>>) {
        upstream.collect(ObserveEventsCollector(collector, store))
    }
}
