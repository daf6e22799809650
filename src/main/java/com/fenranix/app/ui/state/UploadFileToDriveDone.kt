/*
 * Applies the new file list first, then shows a toast tagged "check".
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.FileItem

internal suspend fun AppViewModel.uploadFileToDriveDone(next: List<FileItem>) {
    applyFiles(next)
    showToast("已上传到云盘", "check")
}
