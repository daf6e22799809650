/*
 * Uses the same ordering as EventsLatestDescendingComparator: descending by the store's latest
 * epoch for the timeline, falling back to capturedAt when that is null.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.model.EventItem

class ObserveEventsLatestDescendingComparator(
    private val store: LocalStore,
) : Comparator<EventItem> {
    override fun compare(o1: EventItem, o2: EventItem): Int {
        val left = store.latestEpoch(o2.timeline) ?: o2.capturedAt
        val right = store.latestEpoch(o1.timeline) ?: o1.capturedAt
        return left.compareTo(right)
    }
}
