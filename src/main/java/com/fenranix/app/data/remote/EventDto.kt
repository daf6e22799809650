/*
 * Serializable event record for the remote layer; eventId, channel, capturedAt, title and
 * eventType are required.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EventDto(
    val eventId: String,
    val channel: String,
    val capturedAt: Long,
    val title: String,
    val eventType: String,
    val timeline: String = "{}",
    val original: String = "{}",
    val active: Boolean = true,
    val appendix: String? = null,
    val deleted: Boolean = false,
    val ownerId: String? = null
)
