/*
 * Serializable redeem result; any absent field decodes to an empty string or zero.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RedeemCodeResponse(
    val tier: String = "",
    val months: Int = 0,
    val expiryMs: Long = 0L,
    val error: String = ""
)
