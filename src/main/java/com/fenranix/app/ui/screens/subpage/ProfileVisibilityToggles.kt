/*
 * Renders two privacy toggles. Their values come from settings, and method references send each
 * change straight to its own view-model setter.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.fenranix.app.data.model.UserSettings
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand

@Composable
internal fun ColumnScope.ProfileVisibilityToggles(
    settings: UserSettings,
    viewModel: AppViewModel
) {
    ToggleRowBound(settings.privShowCollege, viewModel::setPrivShowCollege, "eye", Color(0xFF5B5BF0), "集市/校园墙展示在读学院", subtitle = "关闭后帖子与商品的作者行不显示学院")
    // Only this second row sets isLast, which closes the group.
    ToggleRowBound(settings.privProfileVisible, viewModel::setPrivProfileVisible, "user", Brand.warn, "个人资料对同校可见", isLast = true)
}
