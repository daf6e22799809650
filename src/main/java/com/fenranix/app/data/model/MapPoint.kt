package com.fenranix.app.data.model

// —— 校内地图 ——

data class MapPoint(
    val id: String,
    val name: String,
    val category: String = "",
    val lng: Double,
    val lat: Double,
    val address: String = "",
    val description: String = ""
)
