/*
 * Decoded upload result; mime and sizeBytes fall back to empty and zero when the payload omits
 * them.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponseDto(
    val id: String,
    val url: String,
    val mime: String = "",
    val sizeBytes: Long = 0,
)
