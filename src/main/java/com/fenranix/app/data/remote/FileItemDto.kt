/*
 * Serializable record for one remote file entry; parentId, url, sizeBytes and mime default to
 * empty or zero when omitted.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FileItemDto(
    val id: String,
    val kind: String,
    val name: String,
    val meta: String,
    val colorHex: String,
    val parentId: String = "",
    val url: String = "",
    val sizeBytes: Long = 0,
    val mime: String = ""
)
