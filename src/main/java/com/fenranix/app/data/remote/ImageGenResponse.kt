/*
 * Serializable response; every field defaults to empty, so missing keys still decode.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ImageGenResponse(
    val b64: String = "",
    val url: String = "",
    val error: String = "",
    val serverUrl: String = "",
)
