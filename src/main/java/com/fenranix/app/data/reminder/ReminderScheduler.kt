/*
 * Schedules an ACTION_FIRE broadcast carrying the payload for a wall-clock time.
 */
package com.fenranix.app.data.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * 用 AlarmManager 在指定时刻触发提醒（由 [ReminderReceiver] 接收）。同一 key 的提醒只保留最后一次设定。
 */
object ReminderScheduler {

    fun scheduleAt(context: Context, payload: ReminderPayload, atMillis: Long) {
        val intent = Intent(context, ReminderReceiver::class.java).setAction(ReminderReceiver.ACTION_FIRE)
        payload.writeTo(intent)
        // Each notifId always gets the same request code and action, so a later call replaces the
        // pending alarm instead of adding a second one.
        val pi = PendingIntent.getBroadcast(context, payload.notifId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // 未获精确闹钟授权（Android 12+）时退回非精确闹钟，系统可能稍后几分钟触发。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            // RTC_WAKEUP with AllowWhileIdle wakes the device at atMillis even when it is idle.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi)
        }
    }
}
