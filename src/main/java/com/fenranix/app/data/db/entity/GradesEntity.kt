/*
 * Stores one grades row per user id, keeping scores as a single text value that defaults to "[]",
 * plus embedded sync metadata.
 */
package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "grades")
data class GradesEntity(
    @PrimaryKey @ColumnInfo(name = "user_id") val userId: String,
    val scores: String = "[]",
    @Embedded val sync: SyncMeta = SyncMeta(),
)
