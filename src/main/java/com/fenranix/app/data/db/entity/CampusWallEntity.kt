package com.fenranix.app.data.db.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/** 校园墙帖子 */
@Entity(tableName = "campus_wall")
data class CampusWallEntity(
    @PrimaryKey val id: String,
    val author: String,
    val content: String,
    val images: String = "[]",
    val topic: String? = null,
    val stats: String,
    val comments: String = "[]",
    val createdAtMs: Long,
    @Embedded val sync: SyncMeta = SyncMeta(),
)
