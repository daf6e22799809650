/*
 * Draws one lazy list item holding a row of four equal-width stat cards, and whether the viewer is
 * a super admin decides which four. User, admin and feature counts arrive through the constructor.
 * The school count is read from the shared app state during composition. The monthly-active and
 * membership-rate cards show a fixed dash in place of a number.
 */
package com.fenranix.app.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenranix.app.ui.screens.subpage.formatK
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.ThemeTokens

/**
 * 统计条列表子项：一行四个等宽统计卡
 *
 * 超管：接入学校 / 总用户 / 管理员 / 月活
 * 院管：总用户 / 管理员 / 启用功能 / 会员率
 */
class AdminScreenStatsItem(
    private val isSuper: Boolean,
    private val tokens: ThemeTokens,
    private val totalUsers: Int,
    private val adminCount: Int,
    private val featCount: Int,
    private val state: State<AppState>
) {

    @Composable
    fun LazyItemScope.Content() {
        // Leaves a 14 dp gap above the stats row.
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both branches emit exactly four cards, each with weight 1f, so the row width left
            // after the three 10 dp gaps is split into four equal shares.
            if (isSuper) {
                // The school count comes from state.value, so this card recomposes when the
                // schools list in app state changes.
                AdminStat(
                    state.value.data.schools.size.toString(),
                    "接入学校",
                    tokens.accent,
                    Modifier.weight(1f)
                )
                AdminStat(
                    formatK(totalUsers),
                    "总用户",
                    tokens.text,
                    Modifier.weight(1f)
                )
                AdminStat(
                    adminCount.toString(),
                    "管理员",
                    tokens.text,
                    Modifier.weight(1f)
                )
                // A dash is shown here because no monthly-active figure is passed into this class.
                AdminStat(
                    "—",
                    "月活",
                    Brand.success,
                    Modifier.weight(1f)
                )
            } else {
                // For a school admin the user total takes the first slot and the accent colour,
                // where the super admin sees the school count.
                AdminStat(
                    formatK(totalUsers),
                    "用户",
                    tokens.accent,
                    Modifier.weight(1f)
                )
                AdminStat(
                    adminCount.toString(),
                    "管理员",
                    tokens.text,
                    Modifier.weight(1f)
                )
                // The feature count is shown against a fixed denominator of 8, so a featCount of 5
                // renders as "5/8".
                AdminStat(
                    "$featCount/8",
                    "启用功能",
                    tokens.text,
                    Modifier.weight(1f)
                )
                // Like the monthly-active card, the membership rate shows a dash because no rate
                // is passed in.
                AdminStat(
                    "—",
                    "会员率",
                    Brand.warn,
                    Modifier.weight(1f)
                )
            }
        }
    }
}
