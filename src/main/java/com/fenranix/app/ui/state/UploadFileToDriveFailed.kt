/*
 * Shows a toast tagged "globe" with the error message, empty if null.
 */
package com.fenranix.app.ui.state

internal suspend fun AppViewModel.uploadFileToDriveFailed(error: Throwable) {
    showToast("上传失败：${error.message.orEmpty()}", "globe")
}
