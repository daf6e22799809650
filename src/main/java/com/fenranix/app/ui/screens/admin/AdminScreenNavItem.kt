/*
 * Lays out four navigation cards stacked in one lazy list item. Each card's click pushes a
 * sub-page onto the view model, with a route key and a title. The school card's pill reads the
 * live school count from the shared app state. The admin card shows the count passed in, and the
 * last two cards pass a null pill.
 */
package com.fenranix.app.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel

/**
 * 控制中心导航卡片列表子项：
 * 学校管理 / 管理员管理 / 接口与模型 / 全局会员制度，点击进入对应子页面
 */
class AdminScreenNavItem(
    private val viewModel: AppViewModel,
    private val adminCount: Int,
    private val state: State<AppState>
) {
    /**
     * Each click lambda is remembered with the view model as its key, so the same lambda instance
     * survives recomposition until the view model changes. Reading state.value during composition
     * subscribes this content to app state, so the school count refreshes when the schools list
     * changes.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Cards stack left-aligned with a 10 dp gap between them. Pills take strings, so counts
        // are converted with toString, for example three schools gives "3".
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 学校管理
            AdminNavCard(
                icon = "grid",
                color = Color(0xFF5B5BF0L),
                title = "学校管理",
                subtitle = "新增 / 停用学校 · 接入配置",
                pill = state.value.data.schools.size.toString(),
                onClick = remember(viewModel) {
                    { viewModel.pushSub("admin-schools", "学校管理") }
                }
            )
            // 管理员管理
            AdminNavCard(
                icon = "user",
                color = Color(0xFF10C08AL),
                title = "管理员管理",
                subtitle = "指定与管理各校管理员及权限",
                pill = adminCount.toString(),
                onClick = remember(viewModel) {
                    { viewModel.pushSub("admin-admins", "管理员管理") }
                }
            )
            // 接口与模型
            AdminNavCard(
                icon = "cpu",
                color = Color(0xFFB257F0L),
                title = "接口与模型",
                subtitle = "注册鉴权 · 账号绑定 · 身份认证 · AI 模型",
                pill = null,
                onClick = remember(viewModel) {
                    { viewModel.pushSub("admin-interfaces", "接口与模型") }
                }
            )
            // 全局会员制度
            AdminNavCard(
                icon = "crown",
                color = Color(0xFFF0922EL),
                title = "全局会员制度",
                subtitle = "等级 · 定价 · 功能权限",
                pill = null,
                onClick = remember(viewModel) {
                    { viewModel.pushSub("admin-membership", "全局会员制度") }
                }
            )
        }
    }
}
