/*
 * Shows an attachment upload failure toast; a null error message leaves the text after the colon
 * empty.
 */
package com.fenranix.app.ui.state

// 附件上传失败。
internal class AttachmentUploadFailedToast(
    private val model: AppViewModel,
    private val error: Throwable,
) {
    suspend operator fun invoke() {
        model.showToast("附件上传失败：${error.message ?: ""}", "globe")
    }
}
