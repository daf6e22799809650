package com.fenranix.app.ui.screens.subpage

/** 导入目标：类型、显示名与图标 */
private data class SourceTarget(val type: String, val label: String, val icon: String)
