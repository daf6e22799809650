/*
 * Serializable request body carrying an email address and an optional captcha answer, which
 * defaults to null.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EmailRequest(
    val email: String = "",
    val captcha: CaptchaAnswer? = null,
)
