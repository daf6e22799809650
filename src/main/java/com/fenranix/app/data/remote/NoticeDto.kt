/*
 * A notice as decoded by kotlinx.serialization; when the unread field is absent, it defaults to
 * false.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NoticeDto(
    val id: String,
    val tag: String,
    val title: String,
    val time: String,
    val body: String,
    val unread: Boolean = false,
)
