/*
 * Passes the uploaded attachment to the caller's callback when invoked, touching no other state.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.Attachment

// 附件上传成功：把附件交给调用方。
internal class AttachmentUploadedCallback(
    private val onDone: (Attachment) -> Unit,
    private val att: Attachment,
) {
    suspend operator fun invoke() {
        onDone(att)
    }
}
