/*
 * Serializable response carrying a single text field, required when decoding.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TranscribeResponse(
    val text: String
)
