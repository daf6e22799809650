package com.fenranix.app.data.model

import kotlinx.serialization.Serializable

// ── Course data ───────────────────────────────────────────────
@Serializable
data class CourseSession(
    val weekday: Int,
    val startPeriod: Int,
    val endPeriod: Int,
    val location: String = "",
    val campus: String = "",
    val weeks: List<Int> = emptyList(),
)
