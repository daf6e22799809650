/*
 * Renders the do-not-disturb section: one toggle bound to settings.dndEnabled and one row showing
 * the start and end of the window. Both rows read the passed settings and send changes back
 * through the view model.
 */
package com.fenranix.app.ui.screens.subpage

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.fenranix.app.data.model.UserSettings
import com.fenranix.app.ui.state.AppViewModel

@Composable
internal fun ColumnScope.DndRows(
    settings: UserSettings,
    viewModel: AppViewModel,
    context: Context
) {
    ToggleRowBound(settings.dndEnabled, { viewModel.setNotify("dnd", it) }, "moon", Color(0xFF6E7480), "开启勿扰")
    // The value is built as "start - end". For example, if dndStart is "22:00" and dndEnd is
    // "07:00", the row shows "22:00 - 07:00".
    NavRow("clock", Color(0xFF6E7480), "勿扰时间", value = "${settings.dndStart} - ${settings.dndEnd}", isLast = true) { pickDndWindow(settings, context, viewModel) }
}
