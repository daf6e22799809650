/*
 * Wraps the callback-based hCaptcha client in a suspending call. It starts an invisible
 * verification and resumes with the token on success. It returns null on failure, if starting the
 * verification throws, or when the timeout elapses, which by default is one second.
 */
package com.fenranix.app.ui.components

import android.app.Activity
import com.hcaptcha.sdk.HCaptcha
import com.hcaptcha.sdk.HCaptchaConfig
import com.hcaptcha.sdk.HCaptchaSize
import com.hcaptcha.sdk.HCaptchaTokenResponse
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 以不可见 hCaptcha 获取 token；验证失败或超时返回 null。
 */
suspend fun solveHCaptcha(activity: Activity, siteKey: String, timeoutMs: Long = 1_000L): String? =
    withTimeoutOrNull(timeoutMs) {
        // The isActive checks let only the first outcome resume the continuation. Any later
        // listener calls are dropped.
        suspendCancellableCoroutine<String?> { cont ->
            val config = HCaptchaConfig.builder()
                .siteKey(siteKey)
                .size(HCaptchaSize.INVISIBLE)
                .loading(false)
                .build()
            val client = HCaptcha.getClient(activity)
            client.addOnSuccessListener { response: HCaptchaTokenResponse ->
                if (cont.isActive) cont.resume(response.tokenResult)
            }.addOnFailureListener {
                if (cont.isActive) cont.resume(null)
            }
            try {
                client.verifyWithHCaptcha(config)
            } catch (e: Throwable) {
                if (cont.isActive) cont.resume(null)
            }
            // A timeout cancels this coroutine, which triggers a reset of the client. Any
            // exception from the reset is swallowed.
            cont.invokeOnCancellation {
                try {
                    client.reset()
                } catch (e: Throwable) {
                    // ignore cleanup failure
                }
            }
        }
    }
