/*
 * Serializable request; token is required, code and parentId default empty.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TransferRequest(
    val token: String,
    val code: String = "",
    val parentId: String = ""
)
