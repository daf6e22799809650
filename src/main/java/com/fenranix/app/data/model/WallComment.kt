/*
 * One wall comment with its author's name and colour; createdAt defaults to construction time in
 * epoch milliseconds.
 */
package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

data class WallComment(
    val id: String,
    val authorName: String,
    val authorColor: Color,
    val content: String,
    val createdAt: Long = System.currentTimeMillis(),
    val authorAvatar: String = "",  // 头像，默认为空
)
