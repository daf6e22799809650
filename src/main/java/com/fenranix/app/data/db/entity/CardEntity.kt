package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/** 一卡通 */
@Entity(tableName = "cards")
data class CardEntity(
    @PrimaryKey val id: String,
    val balance: Double = 0.0,
    val transactions: String? = null,
    val payMethod: String? = null,
    @ColumnInfo(name = "is_default") val isDefault: Boolean = false,
    @Embedded val sync: SyncMeta = SyncMeta(),
)
