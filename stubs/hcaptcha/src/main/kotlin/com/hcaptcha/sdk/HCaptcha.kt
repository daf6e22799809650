// STAND-IN for the hCaptcha Android SDK (com.hcaptcha.sdk), only the members the app's
// HCaptchaClient calls. No challenge is shown and nothing leaves the device: verifyWithHCaptcha
// answers at once with a token that the stand-in server (stubs/server) accepts once:
//   "stub-hcaptcha|<siteKey>|<nonce>|<first 16 hex digits of sha256("<siteKey>|<nonce>")>"
// A blank site key fails instead.
package com.hcaptcha.sdk

import android.app.Activity
import java.security.MessageDigest
import java.security.SecureRandom

enum class HCaptchaSize { INVISIBLE }

class HCaptchaConfig private constructor(val siteKey: String, val size: HCaptchaSize, val loading: Boolean) {
    class Builder {
        private var siteKey = ""
        private var size = HCaptchaSize.INVISIBLE
        private var loading = true
        fun siteKey(value: String) = apply { siteKey = value }
        fun size(value: HCaptchaSize) = apply { size = value }
        fun loading(value: Boolean) = apply { loading = value }
        fun build() = HCaptchaConfig(siteKey, size, loading)
    }

    companion object {
        fun builder() = Builder()
    }
}

class HCaptchaTokenResponse(val tokenResult: String)

class HCaptcha private constructor() {
    private val onSuccess = mutableListOf<(HCaptchaTokenResponse) -> Unit>()
    private val onFailure = mutableListOf<(Exception) -> Unit>()

    fun addOnSuccessListener(listener: (HCaptchaTokenResponse) -> Unit) = apply { onSuccess += listener }

    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { onFailure += listener }

    fun verifyWithHCaptcha(config: HCaptchaConfig) = apply {
        if (config.siteKey.isBlank()) {
            val e = IllegalArgumentException("hCaptcha site key is blank")
            onFailure.forEach { it(e) }
            return@apply
        }
        val nonce = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val sig = MessageDigest.getInstance("SHA-256").digest("${config.siteKey}|$nonce".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)
        val response = HCaptchaTokenResponse("stub-hcaptcha|${config.siteKey}|$nonce|$sig")
        onSuccess.forEach { it(response) }
    }

    fun reset() {
        onSuccess.clear()
        onFailure.clear()
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun getClient(activity: Activity) = HCaptcha()
    }
}
