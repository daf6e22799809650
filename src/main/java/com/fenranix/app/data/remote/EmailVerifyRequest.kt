/*
 * Serializable request body pairing an email address with a code string; both default to empty.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EmailVerifyRequest(
    val email: String = "",
    val code: String = "",
)
