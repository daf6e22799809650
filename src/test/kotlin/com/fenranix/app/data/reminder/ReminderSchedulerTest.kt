package com.fenranix.app.data.reminder

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderSchedulerTest {

    @Test fun dueAlarmFiresTheReminderThroughTheReceiver() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val payload = ReminderPayload("ev-1", "高数期中考试", "考试 · 主楼 A-101", ReminderMode.VIBRATE, "", 5, "event")
        val at = System.currentTimeMillis() + 10 * 60_000L

        ReminderScheduler.scheduleAt(app, payload, at)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtMs)
        assertTrue(nm.allNotifications.isEmpty())

        // 到点：闹钟的 PendingIntent 经清单里的 ReminderReceiver 触发提醒
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val n = nm.allNotifications.single()
        assertEquals("高数期中考试", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("延后 5 分钟", n.actions.first().title)
        ReminderPlayer.stop()
    }
}
