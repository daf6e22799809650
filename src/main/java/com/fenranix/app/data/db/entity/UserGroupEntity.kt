/*
 * Room row for the user_group table: a group keyed by a string id, optionally tied to a school,
 * with its sync metadata embedded as extra columns.
 */
package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a school sets school_id to null in its groups rather than deleting them, so the groups
 * and their users survive.
 */
@Entity(
    tableName = "user_group",
    foreignKeys = [ForeignKey(
        entity = SchoolEntity::class,
        parentColumns = ["id"],
        childColumns = ["school_id"],
        onDelete = ForeignKey.SET_NULL
    )],
    indices = [Index("school_id")]
)
data class UserGroupEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "school_id") val schoolId: String? = null,
    val kind: String,
    val name: String,
    @ColumnInfo(name = "sync_status") val syncStatus: String? = null,
    @Embedded val sync: SyncMeta = SyncMeta(),
)
