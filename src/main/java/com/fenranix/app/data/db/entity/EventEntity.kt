package com.fenranix.app.data.db.entity

/**
 * Only eventId through active are required; appendix defaults to null, ownerId to empty, sync to a
 * fresh SyncMeta.
 */
data class EventEntity(
    val eventId: String,
    val channel: String,
    val capturedAt: Long,
    val title: String,
    val eventType: String,
    val timeline: String,
    val original: String,
    val active: Boolean,
    val appendix: String? = null,
    val ownerId: String = "",
    val sync: SyncMeta = SyncMeta(),
)
