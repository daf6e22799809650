/*
 * Builds the notification settings screen from the view model's state: panels for reminders,
 * messages and do-not-disturb, one row per reminder source with its mode chips and ringtone, and a
 * snooze-length row. Choosing a ringtone takes two steps. pickRingtone stores the source in
 * pendingSource and launches the system picker, then the launcher callback here reads and clears
 * that source before calling setReminderSound. pickDndWindow chains two time pickers, so
 * setDndWindow receives both times in one call. cycleSnooze steps the snooze minutes through a
 * fixed list. Every change goes through AppViewModel setters, and pendingSource is the screen's
 * only local state.
 */
package com.fenranix.app.ui.screens.subpage

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.UserSettings
import com.fenranix.app.data.reminder.ReminderConfig
import com.fenranix.app.data.reminder.ReminderMode
import com.fenranix.app.data.reminder.ReminderPrefs
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/** 通知设置：提醒类型、消息通知、勿扰时段、各来源的提醒方式与铃声、延后时长。 */
@Composable
fun SetNotifySub(viewModel: AppViewModel) {
    // Every panel reads this collected state, so after a setter call the new settings or
    // reminderPrefs arrive here and the rows recompose.
    val s by viewModel.state.collectAsState()
    val t = LocalTokens.current
    val ctx = LocalContext.current
    // The picker result has no source in it, so the row that opened it is kept here.
    val pendingSource = remember { mutableStateOf<String?>(null) }
    // The launcher is registered during composition so it survives recomposition, and it is passed
    // to ReminderSoundRows, which starts the picker.
    val ringtoneLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val source = pendingSource.value
        // The source is cleared before the result check, so a cancelled pick leaves no stale
        // source for the next result.
        pendingSource.value = null
        // A cancelled picker returns a code other than RESULT_OK and nothing is saved. A null
        // source means no row started this pick.
        if (r.resultCode == Activity.RESULT_OK && source != null) {
            // The untyped getParcelableExtra overload is deprecated on newer Android versions, so
            // the warning is suppressed for this one line.
            @Suppress("DEPRECATION")
            val picked = r.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            // "None" in the picker comes back as no uri: the row falls back to the default sound.
            viewModel.setReminderSound(source, picked?.toString() ?: "")
        }
    }
    BodyPad {
        SubSection("提醒")
        Panel { NotifySettingsContent(s.settings, viewModel) }
        SubSection("消息")
        Panel { MessageNotifyToggles(s.settings, viewModel, t) }
        SubSection("勿扰模式")
        Panel { DndRows(s.settings, viewModel, ctx) }
        SubSection("提醒方式与铃声")
        Panel { ReminderSoundRows(viewModel, s.reminderPrefs, ringtoneLauncher, ctx, pendingSource) }
        Spacer(Modifier.height(12.dp))
        // The options are in minutes. With a stored 10, a tap moves to 15, and from 30 it wraps
        // back to 5 through cycleSnooze.
        Panel { SnoozeRow(t, s.reminderPrefs, viewModel, listOf(5, 10, 15, 30)) }
    }
}

/**
 * 一个提醒来源：标题、当前铃声，下方一排提醒模式。[divider] 标记组内收尾的一行，其下不画分隔线。
 */
@Composable
internal fun ReminderSourceRow(
    viewModel: AppViewModel,
    source: String,
    title: String,
    config: ReminderConfig,
    soundName: String,
    divider: Boolean = false,
    onPickSound: () -> Unit,
) {
    val t = LocalTokens.current
    // mode.sound decides two things: whether the header row is clickable, and whether it shows the
    // ringtone name or the mode label.
    val mode = config.reminderMode
    Column {
        // Clicks are enabled only for modes with sound, so onPickSound cannot open the picker for
        // a silent mode.
        Row(
            Modifier.fillMaxWidth().clickable(enabled = mode.sound, onClick = onPickSound).padding(start = 15.dp, end = 15.dp, top = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = t.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                // Modes without sound leave the ringtone unused, so it is not offered.
                Text(if (mode.sound) "铃声 · $soundName" else mode.label, color = t.text2, fontSize = 12.sp)
            }
            if (mode.sound) AppIcon("chevron-right", tint = t.text3, size = 17)
        }
        // horizontalScroll lets the chip row run past the screen width when the modes don't all
        // fit.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 15.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // There is one chip per ReminderMode entry, in declaration order, and the chip equal
            // to the current mode is highlighted. Tapping any chip, including the current one,
            // sends its id to setReminderMode for this source.
            ReminderMode.entries.forEach { m ->
                val on = m == mode
                Text(
                    m.label, color = if (on) t.onAccent else t.text2, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(if (on) t.accent else t.surface3)
                        .clickable { viewModel.setReminderMode(source, m.id) }.padding(horizontal = 9.dp, vertical = 5.dp),
                )
            }
        }
        // A true divider marks the last row of its group, so no separator line is drawn under it.
        if (!divider) Box(Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(t.border))
    }
}

/** 打开系统铃声选择器；结果由 [pendingSource] 记下的来源接收。 */
internal fun pickRingtone(
    pendingSource: MutableState<String?>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    source: String,
    currentUri: String,
) {
    // This value must be set before launch, because the result callback in SetNotifySub reads it
    // to learn which source the picked uri belongs to.
    pendingSource.value = source
    // The alarm and notification types are combined bit-wise, so both kinds of sound are listed.
    // The default entry is shown and the silent entry hidden. A blank currentUri passes null as
    // the existing uri.
    launcher.launch(
        Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM or RingtoneManager.TYPE_NOTIFICATION)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "选择铃声")
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentUri.takeIf { it.isNotBlank() }?.let(Uri::parse)),
    )
}

/** 铃声显示名；空串是系统默认铃声。 */
internal fun ringtoneName(context: Context, soundUri: String): String {
    // A blank uri is how the default sound is stored, because the picker callback saves an empty
    // string when no uri comes back.
    if (soundUri.isBlank()) return "系统默认"
    // If resolving the uri throws, or the ringtone or its title is null, the generic
    // custom-ringtone label is shown instead.
    return runCatching { RingtoneManager.getRingtone(context, Uri.parse(soundUri))?.getTitle(context) }.getOrNull()
        ?: "自定义铃声"
}

/** 依次选勿扰开始与结束时间（HH:mm），两个都选完才保存。 */
internal fun pickDndWindow(settings: UserSettings, context: Context, viewModel: AppViewModel) {
    // Splits "HH:mm" on the colon, and any missing or non-numeric part becomes 0. For example, "7"
    // gives 7 to 0, and "x:30" gives 0 to 30.
    fun hm(v: String) = v.split(":").let { (it.getOrNull(0)?.toIntOrNull() ?: 0) to (it.getOrNull(1)?.toIntOrNull() ?: 0) }
    // Zero-pads both parts, so hour 7 and minute 5 become "07:05".
    fun fmt(h: Int, m: Int) = "%02d:%02d".format(h, m)
    val (sh, sm) = hm(settings.dndStart)
    val (eh, em) = hm(settings.dndEnd)
    // The end picker is created only inside the start picker's callback, so cancelling the first
    // dialog saves nothing and setDndWindow always gets both times together. Each dialog opens at
    // the stored value in 24-hour mode.
    TimePickerDialog(context, { _, h1, m1 ->
        TimePickerDialog(context, { _, h2, m2 ->
            viewModel.setDndWindow(fmt(h1, m1), fmt(h2, m2))
        }, eh, em, true).apply { setTitle("勿扰结束") }.show()
    }, sh, sm, true).apply { setTitle("勿扰开始") }.show()
}

/** 延后时长在 [options] 里轮换；当前值不在其中时从第一项开始。 */
internal fun cycleSnooze(prefs: ReminderPrefs, options: List<Int>, viewModel: AppViewModel) {
    // indexOf returns -1 for a value not in the list, so adding 1 lands on index 0; otherwise the
    // modulo wraps the last option back to the first. With options 5, 10, 15, 30, the value 30 is
    // at index 3, and (3+1)%4 = 0 gives 5.
    val next = options[(options.indexOf(prefs.snoozeMinutes) + 1) % options.size]
    viewModel.setReminderSnooze(next)
}
