/*
 * Three membership tiers, each with a display name and a description.
 */
package com.fenranix.app.data.model

/** 会员等级 */
enum class MembershipTier(val displayName: String, val desc: String) {
    FREE("Free 会员", "基础功能 · 5 GB 云盘"),
    PLUS("Plus 会员", "50 GB · 优先 AI · 去广告"),
    PRO("Pro 会员", "1 TB · 旗舰模型 · 全部特权");

    /**
     * Rank follows declaration order (FREE 0, PLUS 1, PRO 2), so reordering entries changes it.
     */
    val rank: Int
        get() = ordinal
}
