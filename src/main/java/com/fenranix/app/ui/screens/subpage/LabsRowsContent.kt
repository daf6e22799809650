/*
 * Builds the labs panel's three toggle rows. Each row pairs a current UserSettings value with the
 * matching AppViewModel setter, plus an icon name, an accent color, a title and a subtitle.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.fenranix.app.data.model.UserSettings
import com.fenranix.app.ui.state.AppViewModel

/**
 * 高级页实验室面板内的 toggle 行。
 */
internal class LabsRowsContent(
    private val settings: UserSettings,
    private val viewModel: AppViewModel
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        ToggleRowBound(settings.islandEnabled, { viewModel.setIslandEnabled(it) }, "grid", Color(0xFFB257F0),
            "灵动岛多事件轮播", "顶部胶囊轮播即将发生的事件/媒体")
        ToggleRowBound(settings.labEdgeBack, { viewModel.setLabEdgeBack(it) }, "chevron-left", Color(0xFF2BA6E0),
            "边缘手势返回", "侧滑返回上一页")
        // Only the final row passes isLast = true, so reordering these rows means moving that flag
        // too.
        ToggleRowBound(settings.labImmersiveStream, { viewModel.setLabImmersiveStream(it) }, "stream", Color(0xFF5B5BF0),
            "沉浸式时间流", "隐藏分段标题，专注当下", isLast = true)
    }
}
