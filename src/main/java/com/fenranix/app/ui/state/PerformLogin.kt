/*
 * Logs a user in offline against preset test accounts when the server config is disabled,
 * otherwise through the login API in password mode; both branches end by clearing _authBusy.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.local.PresetAccounts
import com.fenranix.app.data.remote.LoginRequest

import io.ktor.client.plugins.ResponseException

/**
 * 执行登录：未连服务器时只接受预置测试账号；连上服务器时请求登录接口，
 * 服务器拒绝时提示错误原因，其它失败（如网络不可达）回退到预置账号。
 */
internal suspend fun AppViewModel.performLogin(cfg: ServerConfig, phone: String, password: String) {
    if (!cfg.enabled) {
        val offline = PresetAccounts.login(phone, password)
        if (offline != null) applyLogin(offline, phone)
        else showToast("未连服务器：请用预置测试账号登录，或先在高级设置连接服务器", "globe")
        // Cleared here because the early return skips the reset at the end.
        _authBusy.value = false
        return
    }
    val res = runCatching {
        api.login(cfg.baseUrl, LoginRequest(phone = phone, password = password, mode = "password"))
    }
    res.onSuccess { applyLogin(it, phone) }
    // A ResponseException means the server answered and rejected the login, so no preset fallback
    // is tried; any other failure falls back to preset accounts.
    res.onFailure { e ->
        if (e is ResponseException) {
            showToast(authFailMessage(e, "登录失败：手机号或密码不正确"), "globe")
        } else {
            val offline = PresetAccounts.login(phone, password)
            if (offline != null) {
                showToast("服务器暂不可达，已用预置账号登录", "globe")
                applyLogin(offline, phone)
            } else {
                showToast("无法连接服务器，且不是预置测试账号", "globe")
            }
        }
    }
    _authBusy.value = false
}
