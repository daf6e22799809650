/*
 * Holds one user profile as a kotlinx.serialization data class, mapping each serialized key to a
 * typed property, with no logic beyond default values.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to defaults: an empty object yields
 * schoolId "yunlu", status "active", tier "free", false flags, zero numbers and empty strings and
 * collections.
 */
@Serializable
data class UserProfileDto(
    val id: String = "",
    val name: String = "",
    val gender: String = "",
    val birthDate: String = "",
    val idCardNo: String = "",
    val nativePlace: String = "",
    val schoolId: String = "yunlu",
    val campus: String = "",
    val studentNo: String = "",
    val college: String = "",
    val major: String = "",
    val enrollmentYears: Int = 0,
    val phone: String = "",
    val email: String = "",
    val wechat: String = "",
    val qq: String = "",
    val alipay: String = "",
    val accountRole: String = "",
    val status: String = "active",
    val tier: String = "free",
    val courses: List<String> = emptyList(),
    val avatar: String = "",
    val realNameVerified: Boolean = false,
    val schoolVerified: Boolean = false,
    val verifyMethod: String = "",
    val tierExpiry: Long = 0,
    val tierExpiries: Map<String, Long> = emptyMap()
)
