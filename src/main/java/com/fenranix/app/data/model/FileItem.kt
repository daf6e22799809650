package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

/**
 * 云盘里的一个文件或文件夹。parentId 为空表示在根目录；url 是服务器上的下载地址（可为相对路径）。
 */
data class FileItem(
    val id: String,
    val kind: FileKind,
    val name: String,
    val meta: String,
    val color: Color,
    val parentId: String = "",
    val url: String = "",
    val sizeBytes: Long = 0,
    val mime: String = "",
    val createdAt: Long? = null,
)
