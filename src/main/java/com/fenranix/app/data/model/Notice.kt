package com.fenranix.app.data.model

/** A notice item for the Home card. */
data class Notice(
    val id: String,
    val tag: String,
    val title: String,
    val time: String,
    val body: String,
    val unread: Boolean,
)
