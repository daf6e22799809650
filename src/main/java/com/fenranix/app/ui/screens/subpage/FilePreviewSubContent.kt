/*
 * Shows a file's size, type and download state as three stacked NavRow entries, with the last one
 * flagged so it can end the group.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.fenranix.app.data.model.FileItem

internal class FilePreviewSubContent(
    private val file: FileItem,
    private val downloaded: Boolean,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        NavRow(
            title = "大小",
            value = file.meta.substringBefore(" · "),
        )
        NavRow(
            title = "类型",
            value = file.mime.ifBlank { file.kind.name.lowercase() },
        )
        NavRow(
            title = "状态",
            value = if (downloaded) "已下载" else "未下载",
            isLast = true,
        )
    }
}
