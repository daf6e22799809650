/*
 * Offers an offline login against a fixed account table. A phone and password that match an entry
 * yield a LoginResponse copied from that entry, with a new random token on every call.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.remote.LoginResponse
import java.util.UUID

/**
 * 预置的测试账号表。要加/改账号直接改 [all]。
 */
object PresetAccounts {
    /**
     * schoolId and tier fall back to "yunlu" and "free" when an entry omits them. Both entries
     * here override only tier.
     */
    data class Preset(
        val phone: String,
        val password: String,
        val userId: String,
        val name: String,
        val role: String,
        val schoolId: String = "yunlu",
        val tier: String = "free",
    )

    val all: List<Preset> = listOf(
        Preset("13900000000", "ADMIN_PASSWORD_PLACEHOLDER", "admin-seed", "系统管理员", "superAdmin", tier = "pro"),
        Preset("13800000000", "TEST_PASSWORD_PLACEHOLDER", "test-student", "测试用户", "student", tier = "plus"),
    )

    /**
     * 命中 phone/password 即返回 [LoginResponse]，角色 = 该预置的 [Preset.role]；未命中 null。
     * token 为 `offline-<uuid>`。
     */
    fun login(phone: String, password: String): LoginResponse? =
        all.firstOrNull { it.phone == phone && it.password == password }?.let { hit ->
            LoginResponse(
                token = "offline-${UUID.randomUUID()}",
                userId = hit.userId,
                name = hit.name,
                role = hit.role,
                schoolId = hit.schoolId,
                tier = hit.tier,
            )
        }
}
