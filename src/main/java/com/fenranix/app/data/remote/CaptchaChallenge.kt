package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/** CAPTCHA challenge received from the remote API. */
@Serializable
data class CaptchaChallenge(
    val id: String = "",
    val type: String = "slide",
    val target: Int = 0,
    val text: String = "",
    val hcaptchaSiteKey: String = "",
)
