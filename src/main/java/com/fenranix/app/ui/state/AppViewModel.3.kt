package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.remote.CaptchaAnswer
import com.fenranix.app.data.remote.CaptchaChallenge
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.LoginRequest
import com.fenranix.app.data.remote.LoginResponse
import com.fenranix.app.data.remote.RegisterRequest
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // ----- Auth -------------------------------------------------------------

    private val api = FenranixApi()

    /** SMS quick-login with [phone] and the texted [code]. */
    fun loginSms(phone: String, code: String) = runAuth(
        call = { base -> api.login(base, LoginRequest(phone = phone.trim(), code = code.trim(), type = "sms")) },
        onOk = { applyLogin(it, phone.trim()) },
        failMsg = "登录失败：验证码错误或手机号未注册",
    )

    /**
     * Registers on the configured server, then (handled inside [applyLogin]) lands the
     * user on onboarding.
     */
    fun register(phone: String, password: String, name: String, schoolId: String, code: String, email: String = "") =
        runAuth(
            call = { base ->
                api.register(
                    base,
                    RegisterRequest(
                        phone = phone.trim(),
                        password = password,
                        name = name.trim(),
                        student_id = schoolId,
                        code = code.trim(),
                        email = email.trim(),
                    ),
                )
            },
            onOk = { applyLogin(it, phone.trim(), landOnboarding = true) },
            failMsg = "注册失败：验证码错误或手机号已注册",
        )

    /** Fetch a fresh captcha challenge from the configured server. Null on failure/unconfigured. */
    suspend fun fetchCaptcha(): CaptchaChallenge? {
        val cfg = _state.value.serverConfig
        // An unconfigured server stops here with a toast, before any network call is made.
        if (!cfg.enabled) { showToast("请先在高级设置连接服务器", "globe"); return null }
        // Any exception from the request becomes a toast and a null return, so callers get the
        // same null here as when no server is configured.
        return runCatching { api.newCaptcha(cfg.baseUrl) }
            .getOrElse { showToast("无法获取人机验证：${it.message ?: "网络错误"}", "globe"); null }
    }

    /** Ask the server to text a login code to [phone]. */
    fun requestSms(phone: String, captcha: CaptchaAnswer?, onSent: (Int) -> Unit = {}) {
        // The config is read once, before launching, so the request goes to the server set at call
        // time even if settings change while it runs.
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先在高级设置连接服务器", "globe"); return }
        viewModelScope.launch {
            // onSent runs only on success and gets the Int the API returns. Failures become a
            // toast built by authFailMessage with a fallback text, and are never rethrown.
            runCatching { api.requestSms(cfg.baseUrl, phone.trim(), captcha) }
                .onSuccess { showToast("验证码已发送", "mic"); onSent(it) }
                .onFailure { showToast(authFailMessage(it, "发送失败，请稍后重试"), "globe") }
        }
    }

}
