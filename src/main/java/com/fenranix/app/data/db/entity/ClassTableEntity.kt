package com.fenranix.app.data.db.entity

import androidx.room.Embedded
import androidx.room.PrimaryKey

/**
 * One record per userId; courses stays null unless supplied.
 */
data class ClassTableEntity(
    @PrimaryKey val userId: String,

    val courses: String? = null,

    @Embedded
    val sync: SyncMeta = SyncMeta()
)
