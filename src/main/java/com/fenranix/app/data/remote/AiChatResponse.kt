/*
 * Serializable response body whose only field is a required reply string.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AiChatResponse(
    val reply: String,
)
