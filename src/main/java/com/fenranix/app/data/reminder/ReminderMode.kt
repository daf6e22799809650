/*
 * Lists the reminder behaviours as three flags (looping, sound, vibrate) plus a stable id that is
 * stored in config and intent extras and read back when the reminder fires.
 */
package com.fenranix.app.data.reminder

/**
 * 提醒模式；id 写入意图 extra，触发时由 [ReminderPlayer] 据此执行。
 */
enum class ReminderMode(
    val id: String,
    val label: String,
    val looping: Boolean,
    val sound: Boolean,
    val vibrate: Boolean,
) {
    /** 响铃 + 震动（持续直至停止） */
    RING_VIBRATE("ring_vibrate", "响铃+震动", looping = true, sound = true, vibrate = true),

    /** 仅响铃（持续） */
    RING_ONLY("ring", "仅响铃", looping = true, sound = true, vibrate = false),

    /** 仅震动（持续） */
    VIBRATE("vibrate", "仅震动", looping = true, sound = false, vibrate = true),

    /** 简短提醒（响铃 + 震动，非持续） */
    BRIEF("brief", "简短提醒", looping = false, sound = true, vibrate = true),

    /** 关闭（不响不震） */
    OFF("off", "关闭", looping = false, sound = false, vibrate = false);

    companion object {
        /**
         * A null or unknown id, such as a missing intent extra, falls back to BRIEF instead of
         * failing.
         */
        fun of(id: String?): ReminderMode =
            entries.find { it.id == id } ?: BRIEF

        /** 由「响铃」「震动」两个开关派生模式。 */
        fun fromToggles(ring: Boolean, vibrate: Boolean): ReminderMode = when {
            // The combined case must be tested first, or ring=true, vibrate=true would match
            // RING_ONLY.
            ring && vibrate -> RING_VIBRATE
            ring -> RING_ONLY
            vibrate -> VIBRATE
            else -> OFF
        }
    }
}
