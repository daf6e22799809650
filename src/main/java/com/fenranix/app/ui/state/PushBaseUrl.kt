/*
 * Pushes the config's base URL through the given callback. It toasts success, or a local-only save
 * if the push fails.
 */
package com.fenranix.app.ui.state

/**
 * 把地址推到服务器,并据结果提示“已保存到服务器”,服务器不可达则只算本地保存。
 */
internal suspend fun AppViewModel.pushBaseUrl(push: suspend (String) -> Unit, config: ServerConfig) {
    runCatching { push(config.baseUrl) }
        .onSuccess { showToast("已保存到服务器", "check") }
        .onFailure { showToast("仅本地保存（服务器未连接）", "globe") }
}
