package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

// ── 笔记 ──────────────────────────
data class Note(
    val id: String,
    val kind: String,
    val title: String,
    val body: String = "",
    val items: List<String> = emptyList(),      // 清单项
    val done: List<Boolean> = emptyList(),      // 清单项完成状态
    val tags: List<String> = emptyList(),
    val courseId: String = "",      // 关联课程 id
    val order: Int = 0,             // 排序键
    val time: String,
    val color: Color,
    val pinned: Boolean = false,
)
