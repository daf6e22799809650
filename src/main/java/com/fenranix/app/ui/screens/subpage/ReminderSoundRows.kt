/*
 * Renders one row for each of the three reminder sources: timer, pomodoro and event. Each row
 * shows that source's prefs and the display name of its current sound, resolved by ringtoneName.
 * Tapping a row calls pickRingtone with the source key and its current sound URI, together with
 * the shared pendingSource state and ringtone launcher.
 */
package com.fenranix.app.ui.screens.subpage

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenranix.app.data.reminder.ReminderPrefs
import com.fenranix.app.ui.state.AppViewModel

@Composable
internal fun ColumnScope.ReminderSoundRows(
    viewModel: AppViewModel,
    prefs: ReminderPrefs,
    ringtoneLauncher: ManagedActivityResultLauncher<android.content.Intent, ActivityResult>,
    context: Context,
    pendingSource: MutableState<String?>
) {
    ReminderSourceRow(viewModel, "timer", "倒计时结束", prefs.timer, ringtoneName(context, prefs.timer.soundUri)) { pickRingtone(pendingSource, ringtoneLauncher, "timer", prefs.timer.soundUri) }
    ReminderSourceRow(viewModel, "pomodoro", "番茄钟结束", prefs.pomodoro, ringtoneName(context, prefs.pomodoro.soundUri)) { pickRingtone(pendingSource, ringtoneLauncher, "pomodoro", prefs.pomodoro.soundUri) }
    // Only the event row passes divider = true.
    ReminderSourceRow(viewModel, "event", "时间流事件", prefs.event, ringtoneName(context, prefs.event.soundUri), divider = true) { pickRingtone(pendingSource, ringtoneLauncher, "event", prefs.event.soundUri) }
}
