package com.fenranix.app.data.db.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/** 校园配置 JSON */
@Entity(tableName = "campus_config")
data class CampusConfigEntity(
    @PrimaryKey val schoolId: String,
    val config: String = "{}",
    @Embedded val sync: SyncMeta = SyncMeta(),
)
