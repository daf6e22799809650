/*
 * Lists four fixed admin configuration entries, each with its own icon colour and summary tail.
 * Tapping an entry calls push with that entry's route name, its title and an empty third argument.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

internal class AdminInterfaceNavRows(
    private val push: (String, String, String) -> Unit,
) {
    @Composable operator fun ColumnScope.invoke() {
        // Each onClick is remembered against push alone. The routes and titles are literals, so
        // only a new push callback needs a new lambda.
        NavRow(
            title = "AI 可用模型",
            iconName = "cpu",
            iconTint = Color(0xFFB257F0),
            tail = "增删模型 · 调用方式 · token 上限",
            onClick = remember(push) { { push("admin-ai-models", "AI 可用模型", "") } },
        )
        NavRow(
            title = "学校接口解析脚本",
            iconName = "code",
            iconTint = Color(0xFF2BA6E0),
            tail = "CAS 登录 / 课表 / 座位抽取脚本",
            onClick = remember(push) { { push("admin-parsing", "学校接口解析脚本", "") } },
        )
        NavRow(
            title = "通知抓取源",
            iconName = "bell",
            iconTint = Color(0xFFF0922E),
            tail = "列表页 / 详情页 XPath 抓取规则",
            onClick = remember(push) { { push("admin-notice-sources", "通知抓取源", "") } },
        )
        // This is the final entry, and it is the only one that sets lastRow to true.
        NavRow(
            title = "服务器运行时配置",
            iconName = "globe",
            iconTint = Color(0xFF22A06B),
            tail = "端点 / 间隔 / 配额 / 开关（与 console 同源）",
            lastRow = true,
            onClick = remember(push) { { push("admin-server-config", "服务器运行时配置", "") } },
        )
    }
}
