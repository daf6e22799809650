/*
 * Room row for the internet table, with SyncMeta's fields flattened into extra columns of the same
 * row through @Embedded.
 */
package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * configId is the primary key, stored under column id; geofence and the traffic and usage fields
 * default to null.
 */
@Entity(tableName = "internet")
data class InternetEntity(
    @PrimaryKey @ColumnInfo(name = "id") val configId: String,
    val ssid: String,
    val authMethod: String,
    val geofence: String? = null,
    val totalTraffic: Long? = null,
    val usedTraffic: Long? = null,
    val usageUpdatedAt: Long? = null,
    @Embedded val sync: SyncMeta = SyncMeta()
)
