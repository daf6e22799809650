/*
 * Defines five event categories, each carrying a display label, an ARGB color and an icon name.
 */
package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

enum class EventType(val label: String, val color: Color, val iconName: String) {
    /**
     * Each color literal starts with 0xFF, so its alpha is fully opaque.
     */
    CLASS("课程", Color(0xFF5B5BF0), "book"),
    TODO("待办", Color(0xFF10C08A), "check-circle"),
    DDL("DDL", Color(0xFFFF5A4D), "flame"),
    MEDIA("播放", Color(0xFFB257F0), "play"),
    NOTICE("通知", Color(0xFFF0922E), "bell");
}
