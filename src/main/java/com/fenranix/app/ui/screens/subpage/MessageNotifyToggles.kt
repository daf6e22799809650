/*
 * Renders three notification toggles. Each one reads a single UserSettings flag and writes the new
 * value back through viewModel.setNotify, using a string key.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.fenranix.app.data.model.UserSettings
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun ColumnScope.MessageNotifyToggles(
    settings: UserSettings,
    viewModel: AppViewModel,
    tokens: ThemeTokens
) {
    // The keys "school", "market" and "ai" are passed to setNotify exactly as written, so they
    // must match the keys that method handles. Only the last row sets isLast.
    ToggleRowBound(settings.notifySchool, { viewModel.setNotify("school", it) }, "bell", Brand.warn, "学校通知")
    ToggleRowBound(settings.notifyMarket, { viewModel.setNotify("market", it) }, "tag", Color(0xFFB257F0), "集市消息")
    ToggleRowBound(settings.notifyAi, { viewModel.setNotify("ai", it) }, "sparkle", tokens.accent, "AI 主动建议", subtitle = "AI 对话页主动推荐相关问题", isLast = true)
}
