/*
 * Writes the server config fetch failure to the view model log, using an empty string when the
 * error has no message.
 */
package com.fenranix.app.ui.state

/** 记录拉取服务器配置失败的日志。 */
internal class ReportAdminConfigError(
    private val model: AppViewModel,
    private val error: Throwable,
) {
    suspend operator fun invoke() {
        model.log("拉取服务器配置失败：${error.message ?: ""}")
    }
}
