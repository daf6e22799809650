/*
 * Shows a fixed success toast with the check icon when invoked.
 */
package com.fenranix.app.ui.state

// 服务器配置保存成功。
internal class AdminConfigSavedToast(
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        model.showToast("服务器配置已保存", "check")
    }
}
