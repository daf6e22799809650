/*
 * Room table of courses: classroom, teacher, credits and schedule must always be given, while
 * major and college ids may be null.
 */
package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only ownerId gets a custom column name, owner_id; every other column keeps its property name.
 */
@Entity(tableName = "courses")
data class CourseEntity(
    @PrimaryKey val id: String,

    val majorId: String? = null,
    val collegeId: String? = null,
    val classroomId: String,
    val teacherId: String,
    val credits: Double,
    val schedule: String,
    @ColumnInfo(name = "owner_id") val ownerId: String = "",

    @Embedded
    val sync: SyncMeta = SyncMeta()
)
