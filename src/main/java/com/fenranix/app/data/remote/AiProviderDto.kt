package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/** A configured AI provider in its serialized form. */
@Serializable
data class AiProviderDto(
    val id: String,
    val provider: String,
    val modelName: String,
    val callMethod: String,
    val url: String = "",
    val apiKey: String = "",
    val sizeBytes: Long = 0L,
    val maxTokens: Int = 0,
    val price: Double = 1.0,
    val kind: String = "chat",
    val supportsThinking: Boolean = false,
    val isMultimodal: Boolean = false,
)
