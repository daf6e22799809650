/*
 * Decoded login reply; none of the six fields has a default, so a reply missing any key fails to
 * decode.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    val userId: String,
    val name: String,
    val role: String,
    val schoolId: String,
    val tier: String,
)
