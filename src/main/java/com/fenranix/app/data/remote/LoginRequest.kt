/*
 * Serializable login payload where mode defaults to password, role to student, and the other
 * fields to empty.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val phone: String = "",
    val password: String = "",
    val code: String = "",
    val mode: String = "password",
    val role: String = "student",
)
