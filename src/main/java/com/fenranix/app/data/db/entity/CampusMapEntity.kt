package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/** 地图标记 JSON */
@Entity(tableName = "campus_map")
data class CampusMapEntity(
    @PrimaryKey @ColumnInfo(name = "school_id") val schoolId: String,
    val points: String = "[]",
    @Embedded val sync: SyncMeta = SyncMeta(),
)
