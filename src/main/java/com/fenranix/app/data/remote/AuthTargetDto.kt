package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/** 一个认证目标的配置:要导航去的 url、判定已到达该页面的条件、以及提取数据的方式 */
@Serializable
data class AuthTargetDto(
    val url: String = "",
    /** 用于判定"已到达该页面"的 url 片段 */
    val reachedUrlContains: List<String> = emptyList(),
    /** 提取数据用的 JS */
    val extractJs: String = ""
)
