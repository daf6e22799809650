package com.fenranix.app.data.db.entity

/**
 * Only id is required. Every feature field may be null and starts null, and data-class equality
 * also compares sync.
 */
data class FunctionsEntity(
    val id: String,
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
    val sync: SyncMeta = SyncMeta(),
)
