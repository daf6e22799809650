package com.fenranix.app.ui.screens.subpage

import androidx.compose.ui.graphics.Color

/** 课表网格单元：课程名、颜色及是否为该课程的起始节 */
internal data class ClassCell(val name: String, val color: Color, val isStart: Boolean)
