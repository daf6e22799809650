/*
 * Shows a toast about the failed rename sync, with an empty detail when the error has no message.
 */
package com.fenranix.app.ui.state

/** 云盘文件重命名同步失败时提示用户。 */
internal class RenameDriveFileError(
    private val model: AppViewModel,
    private val error: Throwable,
) {
    suspend operator fun invoke() {
        model.showToast("重命名同步失败：${error.message ?: ""}", "globe")
    }
}
