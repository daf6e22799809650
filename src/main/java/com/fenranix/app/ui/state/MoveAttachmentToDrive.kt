/*
 * Replaces the file list in state.data with the given list wholesale, then shows a success toast.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.FileItem
import kotlinx.coroutines.flow.update

internal fun AppViewModel.moveAttachmentToDrive(files: List<FileItem>) {
    _state.update { it.copy(data = it.data.copy(files = files)) }
    showToast("已转存到我的云盘", "check")
}
