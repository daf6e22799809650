/*
 * Toasts a share failure with the exception message appended, or only the prefix when the message
 * is null.
 */
package com.fenranix.app.ui.state

internal fun AppViewModel.showShareFailure(t: Throwable) {
    showToast("分享失败：${t.message ?: ""}", "globe")
}
