/*
 * Groups timeline items under a section label; items must always be passed, and now defaults to
 * false.
 */
package com.fenranix.app.data.model

data class TimelineSection(
    val section: String,
    val now: Boolean = false,
    val items: List<TimelineItem>,
)
