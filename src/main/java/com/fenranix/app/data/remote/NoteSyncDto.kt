/*
 * Holds one note as a kotlinx-serializable record whose timestamps, event and tags are stored as
 * raw text.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from input during decoding; ownerId is then null.
 */
@Serializable
data class NoteSyncDto(
    val id: String,
    val title: String,
    val timeCreated: String = "{}",
    val timeModified: String = "{}",
    val event: String = "[]",
    val text: String,
    val tags: String = "[]",
    val deleted: Boolean = false,
    val ownerId: String? = null,
)
