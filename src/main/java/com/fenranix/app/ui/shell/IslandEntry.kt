/*
 * A sealed interface with three entry kinds, so a when over IslandEntry can cover Event, Media and
 * Noise without an else branch.
 */
package com.fenranix.app.ui.shell

import com.fenranix.app.data.media.NoiseType
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.OnlineCourse

sealed interface IslandEntry {
    data class Event(val ev: EventItem, val minutesAway: Int) : IslandEntry
    data class Media(val course: OnlineCourse, val isPlaying: Boolean, val favorite: Boolean) : IslandEntry
    data class Noise(val type: NoiseType, val isPlaying: Boolean) : IslandEntry
}
