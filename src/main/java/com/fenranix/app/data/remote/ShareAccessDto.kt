package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/** Whether a resolved share may be opened; reason is "expired", "canceled" or "file_deleted" when not. */
@Serializable
data class ShareAccessDto(
    val allowed: Boolean = true,
    val reason: String = "",
)
