/*
 * Serializable payload with one required string id, so decoding fails when id is absent.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ShareRevokeRequest(
    val id: String
)
