package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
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
    @ColumnInfo(name = "last_message_at") val lastMessageAt: Long? = null,
    @Embedded val sync: SyncMeta = SyncMeta(),
)
