/*
 * Stores ReminderPrefs as one JSON file, per user when an id is given. Both methods lock on this
 * instance, so reads and writes through it never overlap.
 */
package com.fenranix.app.data.local

import android.content.Context
import com.fenranix.app.data.reminder.ReminderPrefs
import java.io.File
import kotlinx.serialization.json.Json

/** 提醒偏好：本地 JSON 持久化。userId 决定文件路径。 */
class ReminderPrefsStore(context: Context, userId: String = "") {
    /** 与 [NoteFileStore] 同约定：空=单用户路径，非空=u/{userId}/ 隔离。 */
    private val file = if (userId.isBlank()) {
        File(context.filesDir, "reminder_prefs.json")
    } else {
        File(File(context.filesDir, "u/$userId").apply { if (!exists()) mkdirs() }, "reminder_prefs.json")
    }
    private val json = Json { ignoreUnknownKeys = true }

    @Synchronized
    fun get(): ReminderPrefs = runCatching {
        // A missing, unreadable or malformed file all yield default ReminderPrefs().
        if (!file.exists()) ReminderPrefs() else json.decodeFromString(ReminderPrefs.serializer(), file.readText())
    }.getOrDefault(ReminderPrefs())

    @Synchronized
    fun save(prefs: ReminderPrefs): ReminderPrefs {
        // Any write error is caught, and the given prefs are returned either way.
        runCatching { file.writeText(json.encodeToString(ReminderPrefs.serializer(), prefs)) }
        return prefs
    }
}
