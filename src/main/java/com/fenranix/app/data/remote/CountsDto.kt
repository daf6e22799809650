package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/** Item counts per category. */
@Serializable
data class CountsDto(
    val schools: Int = 0,
    val notes: Int = 0,
    val courses: Int = 0,
    val market: Int = 0,
    val notices: Int = 0,
    val files: Int = 0,
)
