/*
 * Serializable request carrying model and prompt, with size defaulting to 1024x1024.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ImageGenRequest(
    val model: String,
    val prompt: String,
    val size: String = "1024x1024",
    val n: Int = 1,
)
