package com.fenranix.app.data.model

/**
 * ordinal and lineIndex are separate fields, and time may be left out.
 */
data class TodoItem(val ordinal: Int, val text: String, val done: Boolean, val lineIndex: Int, val time: String = "")
