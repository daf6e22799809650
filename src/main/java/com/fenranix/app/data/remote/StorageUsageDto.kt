/*
 * Serializable storage usage record: bytes used, byte quota and a tier string.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StorageUsageDto(
    val usedBytes: Long,
    val quotaBytes: Long,
    val tier: String
)
