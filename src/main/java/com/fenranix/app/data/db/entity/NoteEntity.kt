/*
 * Defines the Room row for a note, with indexed title and time columns and the sync bookkeeping
 * columns flattened in from SyncMeta.
 */
package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Both time columns hold String, so these indices order rows by text comparison, not numeric time.
 */
@Entity(
    tableName = "notes",
    indices = [Index(value = ["title"]), Index(value = ["time_created"]), Index(value = ["time_modified"])]
)
/**
 * SyncMeta is embedded without a prefix, so none of its column names may repeat a column declared
 * here.
 */
data class NoteEntity(
    @PrimaryKey val id: String,
    val title: String,
    @ColumnInfo(name = "time_created") val timeCreated: String,
    @ColumnInfo(name = "time_modified") val timeModified: String,
    val event: String? = null,
    val text: String,
    val tags: String? = null,
    val folder: String? = null,
    @ColumnInfo(name = "owner_id") val ownerId: String = "",
    @Embedded val sync: SyncMeta = SyncMeta()
)
