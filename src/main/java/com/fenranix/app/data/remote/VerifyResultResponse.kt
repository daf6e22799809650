/*
 * Holds a decoded verification result; each field has a default, so absent JSON keys become false
 * or empty strings.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class VerifyResultResponse(
    val verified: Boolean = false,
    val configured: Boolean = false,
    val gender: String = "",
    val birthDate: String = "",
    val nativePlace: String = "",
)
