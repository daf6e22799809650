/*
 * Holds a name and idNo for serialization; both have defaults, so either may be absent when
 * decoding.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RealnameRequest(
    val name: String = "",
    val idNo: String = "",
)
