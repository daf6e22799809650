/*
 * Shows the revoke-failed toast, with an empty text when the error has no message.
 */
package com.fenranix.app.ui.state

internal suspend fun revokeShareFailure(model: AppViewModel, error: Throwable) =
    model.showToast("撤销失败：${error.message.orEmpty()}", "globe")
