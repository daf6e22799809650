/*
 * Holds a user's profile and works out which membership tier is in force right now. Expiries are
 * epoch milliseconds, where 0 means never. A non-empty per-tier map, keyed by lowercase enum
 * names, overrides the single tier and tierExpiry pair.
 */
package com.fenranix.app.data.model

/** 用户档案（含学校信息、会员等级、角色） */
data class UserProfile(
    val id: String = "",
    val name: String = "",
    val gender: String = "",
    val birthDate: String = "",
    val idCardNo: String = "",       // 身份证号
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
    val accountRole: String = "",    // 校园身份
    val status: String = "active",
    val tier: MembershipTier = MembershipTier.FREE,
    val role: UserRole = UserRole.STUDENT,
    val courses: List<String> = emptyList(),
    val avatarUri: String = "",       // 用户头像
    val realNameVerified: Boolean = false,  // 实名核验
    val schoolVerified: Boolean = false,    // 学校信息核验
    val verifyMethod: String = "",          // 核验方式
    val tierExpiry: Long = 0L,       // 全站会员到期(ms)；0=永不过期
    // 分档位到期 map（档位 id→到期 ms，0=永不过期）。
    // 无分档 map 时沿用上面 tier + tierExpiry 两字段判定。
    val tierExpiries: Map<String, Long> = emptyMap()
) {
    /** 是否已填身份证号（去掉空格后至少 15 位） */
    val hasIdCard: Boolean get() = idCardNo.replace(" ", "").length >= 15

    /** 姓名首字，姓名为空时用「我」 */
    val initial: String get() = name.trim().take(1).ifBlank { "我" }

    /** 该档位对**当前时刻**是否有效：免费恒有效；付费档位有记录且（永不过期 或 未到期）才算有。 */
    fun hasActiveTier(tierId: String): Boolean {
        // Tier ids are lowercase enum names, so "free" passes without any map lookup.
        if (tierId == MembershipTier.FREE.name.lowercase()) return true
        // A paid tier missing from the map counts as not held, even if the tier field names it.
        val exp = tierExpiries[tierId] ?: return false
        // The comparison is strict, so an expiry equal to the current millisecond already counts
        // as expired.
        return exp == 0L || exp > System.currentTimeMillis()
    }

    /** 当前时刻生效的档位：有分档 map 时 Pro>Plus>免费，逐档看到期；
     *  无 map 才用上面 tier + tierExpiry 两个字段判断。 */
    val effectiveTier: MembershipTier get() {
        // Any map entry, even an expired one, switches to map-only checks, and the tier field is
        // then ignored.
        if (tierExpiries.isNotEmpty()) {
            return when {
                hasActiveTier(MembershipTier.PRO.name.lowercase()) -> MembershipTier.PRO
                hasActiveTier(MembershipTier.PLUS.name.lowercase()) -> MembershipTier.PLUS
                else -> MembershipTier.FREE
            }
        }
        // Without a map, a positive expiry at or before now downgrades to FREE; 0 or a future
        // expiry keeps tier.
        return if (tierExpiry > 0 && tierExpiry <= System.currentTimeMillis()) MembershipTier.FREE else tier
    }

    /** 某档位的到期 ms（0=永不过期）。优先按字符串 key 直读分档 map；
     *  无记录时若档位与 tier 相同则用 tierExpiry，否则为 0。 */
    fun tierExpiryFor(tierId: String): Long = tierExpiries[tierId]
        ?: if (tierId == tier.name.lowercase()) tierExpiry else 0L
}
