/*
 * Immutable user profile: only id is required, so User(id) fills the other eight fields with
 * defaults.
 */
package com.fenranix.app.data.model

data class User(
    val id: String,
    val name: String = "用户",
    val phone: String = "",
    val realName: String = "",
    val role: UserRole = UserRole.STUDENT,
    val schoolId: String = "yunlu",
    val tier: MembershipTier = MembershipTier.PLUS,
    val faculty: String = "信息学院",
    val courses: List<String> = emptyList()
)
