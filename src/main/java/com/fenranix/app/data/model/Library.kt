/*
 * Holds a school's reserve URL and seat areas; every field but schoolId defaults to empty or zero.
 */
package com.fenranix.app.data.model

data class Library(
    val schoolId: String,
    val reserveUrl: String = "",
    val areas: List<SeatArea> = emptyList(),
    val scrapedAt: Long = 0
)
