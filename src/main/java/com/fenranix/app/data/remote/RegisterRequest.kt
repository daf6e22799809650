/*
 * Holds sign-up fields as a serializable data class in which every property has a default value.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent; only schoolId has a non-empty default.
 */
@Serializable
data class RegisterRequest(
    val phone: String = "",
    val password: String = "",
    val name: String = "",
    val schoolId: String = "yunlu",
    val college: String = "",
    val code: String = "",
    val email: String = ""
)
