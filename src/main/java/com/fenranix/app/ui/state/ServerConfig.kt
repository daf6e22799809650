package com.fenranix.app.ui.state

import com.fenranix.app.data.remote.ServerConfigStore

/** 后端连接配置 — 基址 + 启用开关 + 最近探测结果。*/
data class ServerConfig(
    val baseUrl: String = ServerConfigStore.DEFAULT_BASE_URL,
    val enabled: Boolean = true,
    val probe: ServerProbe = ServerProbe.IDLE,
    val message: String = "",
    val latencyMs: Long = 0,
    val health: ServerHealthSummary? = null,
)
