package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.remote.CaptchaAnswer
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.LoginResponse
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val _authBusy = MutableStateFlow(false)

    private val api = FenranixApi()

    /** 通用失败提示：尽量从 Ktor 异常里解析出服务器返回的 `error` 字段，
     *  取不到则用兜底文案。 */
    private suspend fun authFailMessage(e: Throwable, fallback: String): String {
        val resp = (e as? ResponseException)?.response ?: return fallback
        // A body that cannot be read also falls back instead of throwing.
        val text = runCatching { resp.bodyAsText() }.getOrNull() ?: return fallback
        // Only a flat string value is matched, and it must have no escaped quotes. For example
        // {"error": "邮箱已注册"} gives 邮箱已注册. A blank or missing value uses the fallback.
        return Regex("\"error\"\\s*:\\s*\"([^\"]*)\"").find(text)?.groupValues?.getOrNull(1)
            ?.takeIf { it.isNotBlank() } ?: fallback
    }

    fun requestEmailCode(email: String, captcha: CaptchaAnswer?, onSent: (Int) -> Unit) {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先在高级设置连接服务器", "globe"); return }
        viewModelScope.launch {
            runCatching { api.requestEmailCode(cfg.baseUrl, email.trim(), captcha) }
                .onSuccess { showToast("验证码已发送至学校邮箱", "mic"); onSent(it) }
                .onFailure { showToast(authFailMessage(it, "发送失败，请稍后重试"), "globe") }
        }
    }

    fun verifyEmailCode(email: String, code: String, onResult: (ok: Boolean, schoolId: String?) -> Unit) {
        val cfg = _state.value.serverConfig
        // Reports failure even when disabled, so callers waiting on onResult always get an answer.
        if (!cfg.enabled) { showToast("请先在高级设置连接服务器", "globe"); onResult(false, null); return }
        viewModelScope.launch {
            runCatching { api.verifyEmailCode(cfg.baseUrl, email.trim(), code.trim()) }
                .onSuccess { onResult(it.ok, it.schoolId) }
                .onFailure { onResult(false, null) }
        }
    }

    private fun runAuth(call: suspend (String) -> LoginResponse, onOk: suspend (LoginResponse) -> Unit, failMsg: String = "操作失败，请稍后重试") {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先在高级设置连接服务器后再登录/注册", "globe"); return }
        // Set only after the enabled check, so a rejected call never leaves the busy flag on.
        _authBusy.value = true
        viewModelScope.launch {
            runCatching { call(cfg.baseUrl) }
                .onSuccess { onOk(it) }
                .onFailure { showToast(authFailMessage(it, failMsg), "globe") }
            // Reached on both success and failure, because runCatching catches what call throws,
            // so the busy flag clears after either outcome.
            _authBusy.value = false
        }
    }

}
