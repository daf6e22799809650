package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

/**
 * 校内事件类型元数据；参数顺序与 EventType 不同，icon 在 color 之前。
 */
internal data class EventTypeMeta(val label: String, val icon: String, val color: Color)
