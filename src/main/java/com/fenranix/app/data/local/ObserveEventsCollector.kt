/*
 * Takes each upstream list of event entities, converts each entity through the store, and emits
 * the list sorted descending by latest timeline epoch or capturedAt.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.db.entity.EventEntity
import com.fenranix.app.data.model.EventItem

import kotlinx.coroutines.flow.FlowCollector

class ObserveEventsCollector(
    private val collector: FlowCollector<List<EventItem>>,
    private val store: LocalStore,
) : FlowCollector<List<EventEntity>> {
    override suspend fun emit(value: List<EventEntity>) {
        collector.emit(value.map { store.toEvent(it) }.sortedWith(ObserveEventsLatestDescendingComparator(store)))
    }
}
