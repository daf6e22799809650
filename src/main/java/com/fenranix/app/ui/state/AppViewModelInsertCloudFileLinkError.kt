/*
 * Shows a toast for a failed link generation with the exception message, or nothing after the
 * colon if the message is null.
 */
package com.fenranix.app.ui.state

internal fun AppViewModel.showCloudLinkError(e: Throwable) = showToast("生成链接失败：${e.message ?: ""}", "globe")
