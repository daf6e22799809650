/*
 * Serializable phone and optional captcha answer, both defaulted, so either may be left out when
 * decoding.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SmsRequest(
    val phone: String = "",
    val captcha: CaptchaAnswer? = null
)
