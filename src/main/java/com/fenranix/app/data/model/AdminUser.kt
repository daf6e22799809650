package com.fenranix.app.data.model

// 后台用户管理
data class AdminUser(
    val id: String, val name: String, val sid: String, val college: String,
    val role: String,
    val tier: MembershipTier,
    val status: String,
    val courses: List<String> = emptyList()
)
