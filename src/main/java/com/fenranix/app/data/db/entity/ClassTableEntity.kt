/*
 * Room table holding one row per user, keyed by the user_id column, with optional courses text and
 * the SyncMeta fields flattened into extra columns by @Embedded.
 */
package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "class_table")
data class ClassTableEntity(
    @PrimaryKey @ColumnInfo(name = "user_id") val userId: String,

    val courses: String? = null,

    @Embedded
    val sync: SyncMeta = SyncMeta()
)
