/*
 * Serializable request body for creating a user; unset text fields default to empty strings, with
 * a fixed default role and the free tier.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateUserRequest(
    val name: String = "",
    val phone: String = "",
    val password: String = "",
    val role: String = "学生",
    val tier: String = "free",
    val college: String = ""
)
