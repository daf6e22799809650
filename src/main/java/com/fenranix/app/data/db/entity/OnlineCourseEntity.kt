package com.fenranix.app.data.db.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * SyncMeta is embedded without a prefix, so its field names must not clash with these columns.
 */
@Entity(tableName = "online_courses")
data class OnlineCourseEntity(
    @PrimaryKey val id: String,
    val mooc: String? = null,
    val changke: String? = null,
    val yuketang: String? = null,
    val xuexitong: String? = null,
    val zhihuishu: String? = null,
    @Embedded val sync: SyncMeta = SyncMeta()
)
