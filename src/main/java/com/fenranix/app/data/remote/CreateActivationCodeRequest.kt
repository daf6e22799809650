/*
 * Serializable request body for creating activation codes, defaulting to one plus-tier code
 * lasting one month.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateActivationCodeRequest(
    val tier: String = "plus",
    val months: Int = 1,
    val count: Int = 1,
    val note: String = "",
)
