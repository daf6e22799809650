/*
 * Serializable request body carrying a blob URL and name, with optional metadata defaulted.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaveRefRequest(
    val blobUrl: String,
    val name: String,
    val kind: String = "doc",
    val mime: String = "",
    val sizeBytes: Long = 0,
    val parentId: String = "",
)
