/*
 * Stores each school as a Room row in schools, with required name, badge and location, optional
 * display and group fields, and SyncMeta's columns flattened in.
 */
package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only distanceM gets an explicit column name, distance_m; the other fields, such as shortName,
 * use their property names as column names.
 */
@Entity(tableName = "schools")
data class SchoolEntity(
    @PrimaryKey val id: String,
    val slug: String? = null,
    val name: String,
    val shortName: String? = null,
    val colorHex: String? = null,
    val badge: String,
    val location: String,
    val functionsId: String? = null,
    val adminGroupId: String? = null,
    val studentGroupId: String? = null,
    @ColumnInfo(name = "distance_m") val distanceM: Double? = null,
    @Embedded val sync: SyncMeta = SyncMeta()
)
