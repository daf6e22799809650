/*
 * Holds a serializable attachment record; name and url must be present, while mime and size take
 * defaults when missing.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentDto(
    val name: String,
    val url: String,
    val mime: String = "",
    val sizeBytes: Long = 0L,
)
