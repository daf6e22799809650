/*
 * Room row for the library table, one row per school, keyed by column school_id.
 */
package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Omitted fields default to an empty URL, an empty JSON seat map and scrapedAt 0.
 */
@Entity(tableName = "library")
data class LibraryEntity(
    @PrimaryKey @ColumnInfo(name = "school_id") val schoolId: String,
    val reserveUrl: String = "",
    val seats: String = "{}",  // JSON map
    val scrapedAt: Long = 0,
    @Embedded val sync: SyncMeta = SyncMeta()
)
