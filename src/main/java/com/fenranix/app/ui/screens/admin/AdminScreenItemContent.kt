/*
 * Renders the admin home as a vertical list of navigation cards, each pushing its sub-page route
 * and title onto the view model when tapped. Badges come from a caller-supplied feature count, a
 * live count of enabled connectors, and a formatK-compacted user total.
 */
package com.fenranix.app.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fenranix.app.ui.screens.subpage.formatK
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel

@Composable
internal fun AdminModules(
    featCount: Int,
    viewModel: AppViewModel,
    totalUsers: Int,
    isSuper: Boolean,
    state: State<AppState>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The denominator is fixed text, so featCount 5 shows "5/8".
        AdminNavCard(
            "grid", Color(0xFF5B5BF0), "功能与数据源",
            "开关校园功能 · 配置数据源与鉴权",
            "$featCount/8",
            onClick = { viewModel.pushSub("admin-features", "功能与数据源") },
        )
        // Reading state.value during composition makes this badge recompute whenever state
        // changes; only a status exactly equal to "enabled" counts.
        val enCount = state.value.data.connectors.count { it.status == "enabled" }
        AdminNavCard(
            "play", Color(0xFF10C08A), "连接器与脚本",
            "网课平台连接器 · 导入 / 更新脚本",
            enCount.toString(),
            onClick = { viewModel.pushSub("admin-connectors", "连接器与脚本") },
        )
        AdminNavCard(
            "user", Color(0xFF2BA6E0), "用户管理",
            "学生 / 教师账号 · 状态与权限",
            formatK(totalUsers),
            onClick = { viewModel.pushSub("admin-users", "用户管理") },
        )
        AdminNavCard(
            "map-pin", Color(0xFFE0563B), "校园地图地点",
            "增删改地图标注 · 经纬度",
            null,
            onClick = { viewModel.pushSub("admin-campus-map", "校园地图地点") },
        )
        // Super users get four cards, everyone else five.
        if (!isSuper) {
            AdminNavCard(
                "crown", Color(0xFFF0922E), "会员与权限",
                "会员等级 · 定价 · 功能权限",
                null,
                onClick = { viewModel.pushSub("admin-membership", "会员与权限") },
            )
        }
    }
}
