package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Verification capabilities reported by the server.
 *
 * @property realName    true if real-name verification is available
 * @property xuexin      true if Xuexin verification is available
 * @property schoolEmail true if school e-mail verification is available
 */
@Serializable
data class VerifyCapsResponse(
    val realName: Boolean = false,
    val xuexin: Boolean = false,
    val schoolEmail: Boolean = true,
)
