/*
 * Serializable request body holding one code string, empty by default.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RedeemCodeRequest(
    val code: String = ""
)
