/*
 * Builds the developer panel's toggle row from UserSettings and sends each change through the view
 * model's setter.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.fenranix.app.data.model.UserSettings
import com.fenranix.app.ui.state.AppViewModel

/**
 * 高级页开发者面板内的 toggle 行。
 */
internal class DevRowsContent(
    private val settings: UserSettings,
    private val viewModel: AppViewModel
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // This is the only row here, so it is passed isLast = true.
        ToggleRowBound(settings.devShowFps, { viewModel.setDevShowFps(it) }, "sparkle", Color(0xFF6E7480),
            "显示帧率", "屏幕右上角实时 FPS 叠层", isLast = true)
    }
}
