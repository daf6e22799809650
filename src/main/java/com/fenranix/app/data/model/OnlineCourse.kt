/*
 * Holds one course entry from an online course platform, with its display color, a progress value,
 * an optional live flag and an optional class id.
 */
package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

data class OnlineCourse(
    val id: String,
    val platform: String,
    val title: String,
    val teacher: String,
    val color: Color,
    val progress: Float,
    val lecture: String,
    val dur: Int,
    val at: Int,
    val updated: String,
    val live: Boolean = false,
    val classId: String = "",
)
