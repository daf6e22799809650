package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Decoded by kotlinx.serialization: the five fields without defaults, id through content, are
 * required, so a payload missing any of them fails to decode, while every other field falls back
 * to its default when absent.
 */
@Serializable
data class WallPostDto(
    val id: String,
    val authorName: String,
    val authorCollege: String,
    val authorColorHex: String,
    val content: String,
    val images: List<String> = emptyList(),
    val topic: String = "",
    val likeCount: Int = 0,
    val liked: Boolean = false,
    val comments: List<WallCommentDto> = emptyList(),
    val createdAt: Long = 0L,
    val attachments: List<AttachmentDto> = emptyList(),
    /** 作者头像 URL，缺省为空。*/
    val authorAvatar: String = "",
    /** 作者 userId，缺省为空。*/
    val authorId: String = "",
    /** 作者是否已实名认证，缺省 false。*/
    val authorRealName: Boolean = false,
    /** 作者是否已校园认证，缺省 false。*/
    val authorSchoolVerified: Boolean = false
)
