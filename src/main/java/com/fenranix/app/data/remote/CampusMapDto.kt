package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/** 每所学校的地图数据 */
@Serializable
data class CampusMapDto(
    val schoolId: String, val amapKey: String = "",
    val points: List<MapPointDto> = emptyList(), val updatedAt: Long = 0L
)
