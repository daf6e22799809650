package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/** 借阅列表 */
@Entity(tableName = "books")
data class BooksEntity(
    @PrimaryKey @ColumnInfo(name = "user_id") val userId: String,
    val borrowed: String? = null,
    @Embedded val sync: SyncMeta = SyncMeta(),
)
