package com.fenranix.app.ui.state

/** 文件移动同步失败时提示错误信息。 */
internal suspend fun AppViewModel.reportMoveDriveFileFailure(e: Throwable) =
    showToast("移动同步失败：${e.message ?: ""}", "globe")
