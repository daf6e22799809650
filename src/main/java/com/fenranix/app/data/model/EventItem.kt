package com.fenranix.app.data.model

/**
 * 一条事件条目。
 */
data class EventItem(
    val id: String,
    val eventType: String,
    val title: String,
    val channel: String = "{}",
    val capturedAt: Long = System.currentTimeMillis(),
    val timeline: List<TimelinePoint> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    val memo: String = "",
    val location: String = "",
    val teacher: String = "",
    val seat: String = "",
    val active: Boolean = true,
    val original: String = "{}",
    val sourceKind: String = "",
    val sourceRefId: String = "",
    val summary: String = "",
    val keywords: String = "",
    val importance: Int = 0,
)
