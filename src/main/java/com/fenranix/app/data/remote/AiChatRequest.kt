/*
 * Serializable request body carrying the message text plus an optional model, null unless set.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AiChatRequest(
    val message: String,
    val model: String? = null,
)
