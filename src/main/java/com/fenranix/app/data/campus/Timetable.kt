package com.fenranix.app.data.campus

import kotlinx.serialization.Serializable

/**
 * A campus timetable: the daily period slots plus a [termStartMonday]
 * (ISO `yyyy-MM-dd`), the Monday the term starts on.
 */
@Serializable
data class Timetable(
    val schoolId: String,
    val termStartMonday: String,
    val slots: List<PeriodSlot>,
) {
    /**
     * Returns the first slot with that period number, or null when none matches.
     */
    fun slot(period: Int): PeriodSlot? = slots.firstOrNull { it.period == period }
}
