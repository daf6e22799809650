package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo

/**
 * Embedded metadata for cloud sync
 */
data class SyncMeta(
    val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis(),
    val version: Long = 1L,
    val deleted: Boolean = false,
    val dirty: Boolean = false,
    // The operation still to push ("upsert", "delete"); "ok" once the server has it.
    @ColumnInfo(name = "_sync") val pendingOp: String? = null,
    val lastSyncedAt: Long? = null
)
