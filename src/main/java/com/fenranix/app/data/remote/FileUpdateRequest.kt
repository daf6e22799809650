/*
 * Names a file by id; name and parentId default to null.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FileUpdateRequest(
    val id: String,
    val name: String? = null,
    val parentId: String? = null
)
