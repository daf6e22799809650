package com.fenranix.app.data.model

/**
 * time is the empty string when the line has no trailing deadline.
 */
data class TodoLineMatch(val text: String, val done: Boolean, val time: String)
