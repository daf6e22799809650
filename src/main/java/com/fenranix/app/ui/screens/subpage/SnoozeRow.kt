/*
 * Shows the current snooze length in minutes. A tap passes prefs, the snoozeOptions list and the
 * view model to cycleSnooze.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.fenranix.app.data.reminder.ReminderPrefs
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun ColumnScope.SnoozeRow(
    tokens: ThemeTokens,
    prefs: ReminderPrefs,
    viewModel: AppViewModel,
    snoozeOptions: List<Int>
) {
    // If prefs.snoozeMinutes is 10, the row shows "10 分钟".
    NavRow("clock", tokens.accent, "延后时长", subtitle = "通知「延后」按钮的间隔", value = "${prefs.snoozeMinutes} 分钟", isLast = true) { cycleSnooze(prefs, snoozeOptions, viewModel) }
}
