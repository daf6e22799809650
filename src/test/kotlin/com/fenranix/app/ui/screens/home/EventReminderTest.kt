/*
 * Checks a reminder from end to end, offline: an exam event two hours ahead, the 提醒我 button on its
 * detail page, and the alarm that button schedules. It then follows the notification the fired
 * alarm posts and the snooze action that schedules the alarm again. AlarmManager and
 * NotificationManager are read through their Robolectric shadows.
 */
package com.fenranix.app.ui.screens.home

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.fenranix.app.data.model.TimelinePoint
import com.fenranix.app.data.reminder.ReminderPlayer
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.AuthStage
import com.fenranix.app.ui.state.awaitState
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class EventReminderTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun reminderFiresAtItsTimeAndSnoozeSetsItAgain() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val notes = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val vm = AppViewModel(app).apply {
            awaitState("boot") { it.booted }
            setServerEnabled(false)
            login("13800000000", "TEST_PASSWORD_PLACEHOLDER")
            awaitState("login") { it.authStage == AuthStage.APP }
        }
        // Seconds and nanos are dropped because the event time is written to the minute, so the
        // expected instant matches the stored one exactly.
        val at = LocalDateTime.now().plusHours(2).withSecond(0).withNano(0)
        vm.addEvent("高数期中考试", "exam", listOf(TimelinePoint("开考", at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))), location = "主楼 A-101")
        vm.awaitState("event") { s -> s.data.events.any { it.title == "高数期中考试" } }
        // Opens the detail page straight onto the event's id, without tapping through the stream.
        vm.pushSub("event-detail", "高数期中考试", vm.state.value.data.events.first { it.title == "高数期中考试" }.id)
        compose.setContent { StreamHost(vm, "stream") }

        compose.onNodeWithText("提醒我").performScrollTo().performClick()
        // 开考前 15 分钟
        val alarm = alarms.scheduledAlarms.single()
        // The expected trigger is the event's instant in the device zone less 900,000 ms, so an
        // exam at 14:00 gives an alarm at 13:45.
        assertEquals(at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - 15 * 60_000L, alarm.triggerAtMs)
        assertTrue(notes.allNotifications.isEmpty())

        // Robolectric's clock runs on to the alarm's time, and the alarm goes off through the manifest's receiver
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(alarm.triggerAtMs - System.currentTimeMillis()))
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val n = notes.allNotifications.single()
        assertEquals("高数期中考试", n.extras.getString(Notification.EXTRA_TITLE))
        // For an exam at 9:05 on 3 March the expected text is 考试 · 3月3日 09:05 · 主楼 A-101: month
        // and day unpadded, hour and minute padded to two digits.
        assertEquals("考试 · %d月%d日 %02d:%02d · 主楼 A-101".format(at.monthValue, at.dayOfMonth, at.hour, at.minute),
            n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("延后 5 分钟", n.actions.first().title)

        // 通知上的「延后」：收起通知，5 分钟后再提醒
        val before = System.currentTimeMillis()
        n.actions.first().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val again = alarms.scheduledAlarms.single()
        // The new alarm was set at some point between before and now, so its trigger must fall
        // 300,000 ms after a moment in that span.
        assertTrue(again.triggerAtMs in before + 5 * 60_000L..System.currentTimeMillis() + 5 * 60_000L)
        assertTrue(notes.allNotifications.isEmpty())
        ReminderPlayer.stop()
    }
}
