package com.fenranix.app.data.db.entity

/**
 * Embedded metadata for cloud sync
 */
data class SyncMeta(
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val version: Long = 1L,
    val deleted: Boolean = false,
    val dirty: Boolean = false,
    val pendingOp: String? = null,
    val lastSyncedAt: Long? = null
)
