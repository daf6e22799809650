/*
 * Rebuilds the class events by deleting every event whose key has the class- prefix and then
 * upserting the new list.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.EventItem

/** 重新生成日程（删原课程卡 + 写入新课表）。 */
internal class RegenerateClassEvents(
    private val model: AppViewModel,
    private val events: List<EventItem>,
) {
    suspend operator fun invoke() {
        // The delete has to run first. Otherwise new events that use the class- prefix would also
        // be removed.
        model.localStore.deleteEventsByPrefix("class-")
        model.localStore.upsertClassEvents(events)
    }
}
