package com.fenranix.app.data.reminder

import kotlinx.serialization.Serializable

/**
 * 提醒偏好：三种来源（时间流事件 / 倒计时 / 番茄钟）各自的模式与铃声，加一个全局的延后时长。
 */
@Serializable
data class ReminderPrefs(
    val event: ReminderConfig = ReminderConfig(),
    val timer: ReminderConfig = ReminderConfig(),
    val pomodoro: ReminderConfig = ReminderConfig(),
    /** 通知「延后」按钮的间隔（分钟）。 */
    val snoozeMinutes: Int = 5,
) {
    /** 按来源取配置；"timer" / "pomodoro" 以外都按 "event"。 */
    fun configOf(source: String): ReminderConfig = when (source) {
        "timer" -> timer
        "pomodoro" -> pomodoro
        else -> event
    }

    /** 改写某来源的配置，其余不变。 */
    fun withConfig(source: String, transform: (ReminderConfig) -> ReminderConfig): ReminderPrefs = when (source) {
        "timer" -> copy(timer = transform(timer))
        "pomodoro" -> copy(pomodoro = transform(pomodoro))
        else -> copy(event = transform(event))
    }
}
