/*
 * Models one activation code record as a serializable Kotlin data class.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any of them still decodes.
 */
@Serializable
data class ActivationCodeDto(
    val id: String = "",
    val code: String = "",
    val tier: String = "plus",
    val months: Int = 1,
    val usedBy: String = "",
    val usedAt: Long = 0,
    val createdAt: Long = 0,
    val note: String = ""
)
