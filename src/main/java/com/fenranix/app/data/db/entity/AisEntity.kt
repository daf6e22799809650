package com.fenranix.app.data.db.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/** AI 配置 */
@Entity(tableName = "ais")
data class AisEntity(
    @PrimaryKey val id: String,
    val provider: String,
    val modelName: String,
    val callConfig: String? = null,
    @Embedded val sync: SyncMeta = SyncMeta(),
)
