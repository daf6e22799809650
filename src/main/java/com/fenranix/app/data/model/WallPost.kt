package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

/** 校园墙的一条帖子，字段与 WallPostDto 一一对应（作者颜色在这里是 Color）。 */
data class WallPost(
    val id: String,
    val authorName: String,
    val authorCollege: String,
    val authorColor: Color,
    val content: String,
    val images: List<String> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    val topic: String = "",
    val likeCount: Int = 0,
    val liked: Boolean = false,
    val comments: List<WallComment> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val authorAvatar: String = "",
    val authorId: String = "",
    val authorRealName: Boolean = false,
    val authorSchoolVerified: Boolean = false,
)
