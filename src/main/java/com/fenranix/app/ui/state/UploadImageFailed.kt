/*
 * Shows an image-upload failure toast tagged "globe"; a null message becomes empty.
 */
package com.fenranix.app.ui.state

internal suspend fun AppViewModel.uploadImageFailed(error: Throwable) {
    showToast("图片上传失败：${error.message.orEmpty()}", "globe")
}
