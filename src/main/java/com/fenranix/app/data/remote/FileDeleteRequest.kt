/*
 * Serializable request payload that carries only a single id string.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FileDeleteRequest(
    val id: String,
)
