/*
 * Toasts a save failure with the exception message appended, or nothing after the prefix when the
 * message is null.
 */
package com.fenranix.app.ui.state

internal fun AppViewModel.showSaveAttachmentFailure(t: Throwable) {
    showToast("转存失败：${t.message ?: ""}", "globe")
}
