/*
 * Checks the onboarding real name and the ID number with the server when the config is enabled,
 * then stores the outcome in app state and reports it through onResult. Gender, birth date and
 * native place from the server replace the local values only when they are non-blank. The step is
 * marked done and loading is cleared in every case.
 */
package com.fenranix.app.ui.state

import kotlinx.coroutines.flow.update

/** 校验姓名+身份证，通过 onResult 回传 (configured, verified)。
 *  识别带出的性别/生日/籍贯写入 onboarding（可后续手改），缺失或为空时保留本地值。 */
suspend fun runRealnameVerify(
    cfg: ServerConfig,
    model: AppViewModel,
    onResult: (Boolean, Boolean) -> Unit,
    state: AppState,
    idNo: String,
    localGender: String,
    localBirth: String,
    localNative: String,
) {
    var verifyConfigured = false
    var verified = false
    var verifyGender = localGender
    var verifyBirth = localBirth
    var verifyNative = localNative

    if (cfg.enabled) {
        // runCatching turns any thrown error into null, so a failed request leaves both flags
        // false and keeps all three local fields.
        val vr = runCatching { model.api.verifyRealName(cfg.baseUrl, state.onboardingRealName.trim(), idNo) }.getOrNull()
        verifyConfigured = vr?.configured ?: false
        verified = vr?.verified ?: false
        if (vr != null) {
            if (!vr.gender.isNullOrBlank()) verifyGender = vr.gender
            if (!vr.birthDate.isNullOrBlank()) verifyBirth = vr.birthDate
            if (!vr.nativePlace.isNullOrBlank()) verifyNative = vr.nativePlace
        }
    }
    // 把状态与识别带出来的性别/生日/籍贯一次写入 onboarding（用户之后可手改）
    model._state.update {
        it.copy(
            loading = false,
            onboardingRealnameDone = true,
            onboardingRealnameConfigured = verifyConfigured,
            onboardingRealnameVerified = verified,
            onboardingGender = verifyGender,
            onboardingBirthDate = verifyBirth,
            onboardingNativePlace = verifyNative,
        )
    }
    // Runs after the state write, so the flags are already stored when the callback sees them.
    onResult(verifyConfigured, verified)
}
