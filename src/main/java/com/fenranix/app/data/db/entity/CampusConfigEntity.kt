package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/** 校园配置 JSON */
@Entity(tableName = "campus_config")
data class CampusConfigEntity(
    @PrimaryKey @ColumnInfo(name = "school_id") val schoolId: String,
    val config: String = "{}",
    @Embedded val sync: SyncMeta = SyncMeta(),
)
