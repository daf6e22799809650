package com.fenranix.app.ui.state

/** 服务器摘要。*/
data class ServerHealthSummary(
    val name: String,
    val version: String,
    val schools: Int,
    val notes: Int,
    val courses: Int,
    val market: Int,
    val notices: Int,
    val files: Int,
)
