/*
 * Only onboardingXuexinDone and onboardingSchoolMethod change here, and every path ends with
 * exactly one onResult call.
 */
package com.fenranix.app.ui.state

import kotlinx.coroutines.flow.update

/**
 * 校园验证：非 XUEXIN 方式直接按邮箱验证放行；XUEXIN 走服务端代问学信网 → 通过写 verifyMethod。
 * 以 (configured, verified) 回调结果，由 UI 自行 toast，本方法只管状态。
 */
internal suspend fun AppViewModel.runSchoolVerify(
    method: String,
    cfg: ServerConfig,
    state: AppState,
    onResult: (Boolean, Boolean) -> Unit,
) {
    if (method != "xuexin") {
        // 邮箱验证：无需代问，直接放行
        _state.update { it.copy(onboardingXuexinDone = true, onboardingSchoolMethod = "email") }
        onResult(true, true)
        return
    }
    // Both flags stay false when cfg is disabled or the request throws, since runCatching turns
    // the failure into null, so the caller then gets onResult(false, false).
    var configured = false
    var verified = false
    if (cfg.enabled) {
        val vr = runCatching {
            api.verifyXuexin(
                cfg.baseUrl,
                state.onboardingRealName.trim(),
                state.onboardingIdNo.trim(),
                state.school.id,
            )
        }.getOrNull()
        if (vr != null) {
            configured = vr.configured
            verified = vr.verified
            // State changes only when verified is true, so configured=true with verified=false
            // leaves onboarding untouched.
            if (verified) _state.update { it.copy(onboardingXuexinDone = true, onboardingSchoolMethod = "xuexin") }
        }
    }
    onResult(configured, verified)
}
