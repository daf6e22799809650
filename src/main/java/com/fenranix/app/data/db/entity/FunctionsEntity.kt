/*
 * Holds one row per id in the functions table, with a nullable text column for each named field
 * plus embedded sync metadata. Every field defaults to null, so a row can be built from the id
 * alone.
 */
package com.fenranix.app.data.db.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "functions")
data class FunctionsEntity(
    @PrimaryKey val id: String,
    val noticeCollect: String? = null,
    val campusCard: String? = null,
    val campusNet: String? = null,
    val classTable: String? = null,
    val library: String? = null,
    val campusNav: String? = null,
    val gradeQuery: String? = null,
    val cloudPrint: String? = null,
    val canteenQueue: String? = null,
    val onlineCourse: String? = null,
    val ai: String? = null,
    val fileStorage: String? = null,
    @Embedded val sync: SyncMeta = SyncMeta(),
)
