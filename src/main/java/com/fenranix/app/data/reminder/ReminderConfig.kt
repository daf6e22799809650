package com.fenranix.app.data.reminder

import kotlinx.serialization.Serializable

/**
 * 运行时提醒配置。
 *
 * @property mode 全局提醒模式 id（[ReminderMode.id]）。
 * @property soundUri 自定义铃声 URI；空串 = 走系统默认铃声（见 [ReminderPlayer]）。
 */
@Serializable
data class ReminderConfig(
    val mode: String = ReminderMode.BRIEF.id,
    val soundUri: String = "",
) {
    /**
     * An unknown or empty mode id resolves to BRIEF through ReminderMode.of.
     */
    val reminderMode: ReminderMode get() = ReminderMode.of(mode)
}
