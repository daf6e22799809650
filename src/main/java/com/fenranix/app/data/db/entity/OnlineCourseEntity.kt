/*
 * Keeps one Room row per id in online_course, holding five optional text fields, an optional
 * actionTs and the shared sync columns.
 */
package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every field here besides id and sync is nullable, so a row may fill any subset.
 */
@Entity(tableName = "online_course")
data class OnlineCourseEntity(
    @PrimaryKey val id: String,
    val mooc: String? = null,
    val changke: String? = null,
    val yuketang: String? = null,
    val xuexitong: String? = null,
    val zhihuishu: String? = null,
    @ColumnInfo(name = "action_ts") val actionTs: Long? = null,
    @Embedded val sync: SyncMeta = SyncMeta()
)
