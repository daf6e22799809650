/*
 * Login state. Defaults describe a logged-out student at "yunlu".
 */
package com.fenranix.app.data.local

data class Session(
    val loggedIn: Boolean = false,
    val token: String = "",
    val userId: String = "",
    val role: String = "student",
    val schoolId: String = "yunlu",
)
