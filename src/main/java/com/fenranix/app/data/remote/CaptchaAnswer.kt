package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/** Answer to a CAPTCHA challenge. */
@Serializable
data class CaptchaAnswer(
    val kind: String = "",
    val id: String = "",
    val value: String = "",
)
