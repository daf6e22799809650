/*
 * Supplies fixed admin catalogue data held in memory: feature sources, auth labels, connectors,
 * tier permission keys, subscription tiers and role labels. Each list is built once, when the
 * object is first touched, and never changes. The perms maps inside adminTiers reuse the keys
 * declared in tierPerms, so the two must be edited together.
 */
package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

object AdminData {
    /**
     * Every source starts with the same not-configured and not-connected text in its last three
     * arguments.
     */
    val featureSources = listOf(
        FeatureSource("card", "一卡通中心", "未配置", "未配置", "未对接"),
        FeatureSource("meal", "食堂排队", "未配置", "未配置", "未对接"),
        FeatureSource("lib", "图书馆 OPAC", "未配置", "未配置", "未对接"),
        FeatureSource("map", "校园 GIS", "未配置", "未配置", "未对接"),
        FeatureSource("net", "网络认证", "未配置", "未配置", "未对接"),
        FeatureSource("class", "教务系统", "未配置", "未配置", "未对接"),
        FeatureSource("score", "成绩查询", "未配置", "未配置", "未对接"),
        FeatureSource("print", "云打印", "未配置", "未配置", "未对接"),
    )

    val authTypes = listOf("无", "API Key", "OAuth2", "SAML", "PAP", "JWT")

    /**
     * Arguments follow AdminConnector's order, and the only status values used here are enabled,
     * disabled and update.
     */
    val connectors = listOf(
        AdminConnector("changke", "畅课 ChangKe", "v2.3.1", "enabled", "OAuth2", "142 KB", "2026-05-20"),
        AdminConnector("mooc", "中国大学 MOOC", "v1.8.0", "enabled", "Token", "98 KB", "2026-05-18"),
        AdminConnector("yuketang", "雨课堂", "v3.0.2", "enabled", "微信 / 手机", "176 KB", "2026-05-22"),
        AdminConnector("xuexitong", "超星学习通", "v2.1.4", "disabled", "学号绑定", "210 KB", "2026-04-30"),
        AdminConnector("zhihuishu", "智慧树", "v1.4.0", "update", "Token", "120 KB", "2026-03-12"),
    )

    /**
     * The thinking key appears here but in no tier's perms map, so looking it up returns null and
     * callers need a default.
     */
    val tierPerms: List<TierPerm> = listOf(
        TierPerm("ai", "Fusion AI 助手"),
        TierPerm("thinking", "深度思考模式（Thinking）"),
        TierPerm("summary", "一键总结到笔记"),
        TierPerm("quiz", "AI 生成自测题"),
        TierPerm("highlight", "AI 划重点 / 字幕"),
        TierPerm("focusStats", "高级专注统计"),
        TierPerm("themes", "自定义主题配色"),
        TierPerm("adfree", "去除广告"),
    )

    /**
     * Tiers are ordered free, plus, pro with rising price and quotas, for example aiQuotaWeek
     * 20_000, 500_000, 3_000_000. Integer literals become Long through the parameter types.
     */
    val adminTiers: List<AdminTier> = listOf(
        AdminTier(
            "free", "Free", 0, Color(0xFF9CA2AE), "5 GB",
            perms = mapOf(
                "ai" to true, "summary" to false, "quiz" to false,
                "highlight" to false, "focusStats" to false, "themes" to false, "adfree" to false,
            ),
            aiModels = emptyList(),
            aiQuota5h = 0,
            aiQuotaWeek = 20_000,
            yearlyDiscount = 0,
        ),
        AdminTier(
            "plus", "Plus", 12, Color(0xFF5B5BF0), "50 GB",
            perms = mapOf(
                "ai" to true, "summary" to true, "quiz" to true,
                "highlight" to true, "focusStats" to false, "themes" to true, "adfree" to true,
            ),
            aiModels = emptyList(),
            aiQuota5h = 50_000,
            aiQuotaWeek = 500_000,
            yearlyDiscount = 0,
        ),
        AdminTier(
            "pro", "Pro", 30, Color(0xFFF0922E), "1 TB",
            perms = mapOf(
                "ai" to true, "summary" to true, "quiz" to true,
                "highlight" to true, "focusStats" to true, "themes" to true, "adfree" to true,
            ),
            aiModels = emptyList(),
            aiQuota5h = 200_000,
            aiQuotaWeek = 3_000_000,
            yearlyDiscount = 0,
        ),
    )

    /**
     * Role names only, with no separate id.
     */
    val adminRoles = listOf("校管理员", "功能管理员", "用户管理员", "只读审计")
}
