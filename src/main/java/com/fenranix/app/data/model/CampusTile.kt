package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

/** 学校模块砖块 */
data class CampusTile(
    val id: String,
    val iconName: String,
    val label: String,
    val tint: Color
)
