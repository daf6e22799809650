/*
 * Carries one pending reminder across an Intent. writeTo flattens each field into extras under
 * short private keys, and from rebuilds the payload on the receiving side, using a default for any
 * missing extra. The mode travels as its id string and is resolved through ReminderMode.of, so an
 * unknown id comes back as BRIEF.
 */
package com.fenranix.app.data.reminder

import android.content.Intent

/**
 * 一次待触发的提醒载荷，经意图 extras 传递（[writeTo] / [from]）。
 *
 * @property source 来源标记（缺省为 "event"）。
 */
data class ReminderPayload(
    val key: String,
    val title: String,
    val text: String,
    val mode: ReminderMode,
    val soundUri: String,
    val snoozeMinutes: Int,
    val source: String,
) {
    /**
     * Masking the sign bit keeps the id non-negative, so a hashCode of -5 becomes 2147483643.
     * Equal keys always give the same id.
     */
    val notifId: Int get() = key.hashCode() and 0x7fffffff

    /** 写入意图 extras；与 [from] 使用同一组键名。 */
    fun writeTo(intent: Intent) {
        intent.putExtra(EXTRA_KEY, key)
        intent.putExtra(EXTRA_TITLE, title)
        intent.putExtra(EXTRA_TEXT, text)
        intent.putExtra(EXTRA_MODE, mode.id)
        intent.putExtra(EXTRA_SOUND, soundUri)
        intent.putExtra(EXTRA_SNOOZE, snoozeMinutes)
        intent.putExtra(EXTRA_SOURCE, source)
    }

    companion object {
        private const val EXTRA_KEY = "rk"
        private const val EXTRA_TITLE = "rtitle"
        private const val EXTRA_TEXT = "rtext"
        private const val EXTRA_MODE = "rmode"
        private const val EXTRA_SOUND = "rsound"
        private const val EXTRA_SNOOZE = "rsnooze"
        private const val EXTRA_SOURCE = "rsource"

        /**
         * Missing extras get these defaults: key "reminder", title "提醒", empty text and sound, 5
         * snooze minutes and source "event".
         */
        fun from(intent: Intent): ReminderPayload = ReminderPayload(
            key = intent.getStringExtra(EXTRA_KEY) ?: "reminder",
            title = intent.getStringExtra(EXTRA_TITLE) ?: "提醒",
            text = intent.getStringExtra(EXTRA_TEXT).orEmpty(),
            mode = ReminderMode.of(intent.getStringExtra(EXTRA_MODE)),
            soundUri = intent.getStringExtra(EXTRA_SOUND).orEmpty(),
            snoozeMinutes = intent.getIntExtra(EXTRA_SNOOZE, 5),
            source = intent.getStringExtra(EXTRA_SOURCE) ?: "event",
        )
    }
}
