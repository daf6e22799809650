/*
 * Declares a note record that kotlinx.serialization can encode and decode.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent, but id, kind, title and colorHex are
 * required.
 */
@Serializable
data class NoteDto(
    val id: String,
    val kind: String,
    val title: String,
    val body: String = "",
    val items: List<String> = emptyList(),
    val done: List<Boolean> = emptyList(),
    val tag: String = "",
    val time: String = "",
    val colorHex: String,
    val pinned: Boolean = false
)
