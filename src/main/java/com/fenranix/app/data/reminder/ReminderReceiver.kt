/*
 * Routes broadcasts by action. Snooze dismisses the reminder and schedules the same payload again;
 * stop only dismisses; any other action, ACTION_FIRE included, fires the reminder.
 */
package com.fenranix.app.data.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 接收提醒闹钟与通知按钮：到点触发、延后、停止。 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val payload = ReminderPayload.from(intent)
        when (intent.action) {
            ACTION_SNOOZE -> {
                Reminder.dismiss(context, payload)
                // For example, with snoozeMinutes 5 the alarm is set for now + 300,000 ms. The
                // Long literal keeps the multiplication in Long.
                ReminderScheduler.scheduleAt(context, payload, System.currentTimeMillis() + payload.snoozeMinutes * 60_000L)
            }
            ACTION_STOP -> Reminder.dismiss(context, payload)
            else -> Reminder.fire(context, payload)
        }
    }

    companion object {
        const val ACTION_FIRE = "com.fenranix.app.reminder.FIRE"
        const val ACTION_SNOOZE = "com.fenranix.app.reminder.SNOOZE"
        const val ACTION_STOP = "com.fenranix.app.reminder.STOP"
    }
}
