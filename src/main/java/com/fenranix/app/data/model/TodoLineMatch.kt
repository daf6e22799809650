package com.fenranix.app.data.model

data class TodoLineMatch(val text: String, val done: Boolean, val time: String)
