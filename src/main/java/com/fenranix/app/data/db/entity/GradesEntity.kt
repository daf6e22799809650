package com.fenranix.app.data.db.entity

/**
 * scores is never null; a new record holds the text "[]" unless given one.
 */
data class GradesEntity(
    val userId: String,
    val scores: String = "[]",
    val sync: SyncMeta = SyncMeta(),
)
