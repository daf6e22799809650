package com.fenranix.app.ui.state

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.FocusPrefsStore
import com.fenranix.app.data.local.FocusSession
import com.fenranix.app.data.local.FocusStats
import com.fenranix.app.data.local.FocusStore
import com.fenranix.app.data.local.ReminderPrefsStore
import com.fenranix.app.data.reminder.Reminder
import com.fenranix.app.data.reminder.ReminderPayload
import com.fenranix.app.data.reminder.ReminderPrefs
import com.fenranix.app.data.remote.FenranixApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = FenranixApi()
    private lateinit var focusStore: FocusStore
    internal lateinit var focusPrefsStore: FocusPrefsStore
    internal lateinit var reminderPrefsStore: ReminderPrefsStore

    fun refreshAdminConfig() {
        val config = _state.value.serverConfig
        // Returns silently when the server is off, unlike updateAdminConfig, which shows a toast.
        if (!config.enabled) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { api.adminConfig(config.baseUrl) }
                .onSuccess { remote -> _state.update { it.copy(adminConfig = remote) } }
                .onFailure { withContext(Dispatchers.Main) { showRefreshError(it) } }
        }
    }

    fun updateAdminConfig(updates: Map<String, String>) {
        val config = _state.value.serverConfig
        if (!config.enabled) {
            showToast("请先连接服务器", "globe")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { api.putAdminConfig(config.baseUrl, updates) }
                .onSuccess { remote ->
                    _state.update { it.copy(adminConfig = remote) }
                    // Runs only after the new config is in state.
                    withContext(Dispatchers.Main) { onAdminConfigLoaded() }
                }
                .onFailure { withContext(Dispatchers.Main) { showRefreshError(it) } }
        }
    }

    fun launchNavigation(context: android.content.Context, point: com.fenranix.app.data.model.MapPoint, app: String) {
        // The name is encoded once and reused in every link, so reserved characters cannot break
        // the query string.
        val name = Uri.encode(point.name)
        val native = when (app) {
            "tencent" -> "qqmap://map/marker?marker=coord:${point.lat},${point.lng};title:$name;addr:${Uri.encode(point.address)}&referer=Fenranix"
            "baidu" -> "baidumap://map/marker?location=${point.lat},${point.lng}&title=$name&coord_type=gcj02&src=Fenranix"
            else -> "androidamap://viewMap?sourceApplication=Fenranix&poiname=$name&lat=${point.lat}&lon=${point.lng}&dev=0"
        }
        // This web link takes longitude first ("lng,lat"), while the native links above take
        // latitude first.
        val web = "https://uri.amap.com/marker?position=${point.lng},${point.lat}&name=$name&src=Fenranix&coordinate=gaode&callnative=1"
        // Falls back to the web map when the map app can't be opened
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity. Any
            // failure here, such as no app handling the scheme, drops to the web link. A failure
            // there is swallowed.
            context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(native)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure {
            runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(web)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    fun recordFocusSession(kind: String, durationSec: Int) {
        // Zero or negative durations are dropped and never reach the store.
        if (durationSec <= 0) return
        focusStore.record(FocusSession(System.currentTimeMillis(), durationSec, kind))
    }

    fun focusStats(): FocusStats = focusStore.stats()

    fun addTimerPreset(sec: Int) {
        if (sec <= 0) return
        viewModelScope.launch(Dispatchers.IO) {
            val presets = focusPrefsStore.add(sec)
            _state.update { it.copy(timerPresets = presets) }
        }
    }

    fun removeTimerPreset(sec: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            val presets = focusPrefsStore.remove(sec)
            _state.update { it.copy(timerPresets = presets) }
        }
    }

    /**
     * The new prefs go into state right away so the UI shows them before the save finishes. The
     * same object built from the current snapshot is then written on IO.
     */
    private fun updateReminderPrefs(transform: (ReminderPrefs) -> ReminderPrefs) {
        val next = transform(_state.value.reminderPrefs)
        _state.update { it.copy(reminderPrefs = next) }
        viewModelScope.launch(Dispatchers.IO) { reminderPrefsStore.save(next) }
    }

    fun setReminderMode(source: String, modeId: String) =
        updateReminderPrefs { it.withConfig(source) { c -> c.copy(reminderMode = modeId) } }

    fun setReminderSound(source: String, uri: String) =
        updateReminderPrefs { it.withConfig(source) { c -> c.copy(soundUri = uri) } }

    /**
     * Clamped to 1..120, so 0 saves as 1 and 300 saves as 120.
     */
    fun setReminderSnooze(minutes: Int) =
        updateReminderPrefs { it.copy(snoozeMinutes = minutes.coerceIn(1, 120)) }

    /**
     * The key defaults to the source, so reminders from one source share a key unless a caller
     * passes its own. Snooze is one global value, while mode and sound are looked up per source.
     */
    fun fireReminder(context: android.content.Context, source: String, title: String, text: String, key: String = source) {
        val prefs = _state.value.reminderPrefs
        val config = prefs.configOf(source)
        Reminder.fire(
            context,
            ReminderPayload(
                key = key,
                title = title,
                text = text,
                mode = config.reminderMode,
                soundUri = config.soundUri,
                snoozeMinutes = prefs.snoozeMinutes,
                source = source,
            ),
        )
    }
}
