/*
 * Serializable response holding an ok flag and a schoolId; missing fields decode as false and
 * empty.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EmailVerifyResponse(
    val ok: Boolean = false,
    val schoolId: String = "",
)
