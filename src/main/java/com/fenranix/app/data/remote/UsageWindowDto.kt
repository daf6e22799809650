/*
 * Describes one credit quota window; no field has a default, so decoding needs all five present.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UsageWindowDto(
    val type: String,
    val quotaCredits: Long,
    val usedCredits: Long,
    val remainingCredits: Long,
    val resetAtMs: Long,
)
