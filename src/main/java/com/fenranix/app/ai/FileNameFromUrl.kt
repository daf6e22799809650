package com.fenranix.app.ai

import android.net.Uri

/**
 * URL 路径的最后一段（已解码，不含查询与片段），用作本地模型文件名；
 * 取不到时用内置默认模型的文件名。
 */
fun fileNameFromUrl(url: String): String =
    Uri.parse(url.trim()).lastPathSegment?.takeIf { it.isNotBlank() } ?: AiConfigStore.DEFAULT_MODEL_FILE
