package com.fenranix.app.data.model

/** 校内地图 */
data class CampusMap(
    val schoolId: String,
    val amapKey: String = "",
    val points: List<MapPoint> = emptyList(),
    val updatedAt: Long = 0
)
