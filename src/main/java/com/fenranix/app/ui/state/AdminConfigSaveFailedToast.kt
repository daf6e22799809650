/*
 * Shows a save-failure toast with the error's message, or nothing after the colon when it has
 * none.
 */
package com.fenranix.app.ui.state

// 服务器配置保存失败。
internal class AdminConfigSaveFailedToast(
    private val model: AppViewModel,
    private val error: Throwable,
) {
    suspend operator fun invoke() {
        model.showToast("保存失败：${error.message ?: ""}", "globe")
    }
}
