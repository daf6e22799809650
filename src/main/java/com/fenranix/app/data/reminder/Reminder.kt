/*
 * Fires a reminder as a silent-channel notification with snooze and stop actions, then starts
 * ReminderPlayer for sound or vibration. dismiss stops playback and cancels the notification. Both
 * actions are broadcasts to ReminderReceiver that carry the payload and are keyed by notifId.
 */
package com.fenranix.app.data.reminder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * 触发一次提醒：发出带「延后」「停止」按钮的通知，并按模式由 [ReminderPlayer] 响铃 / 震动。
 */
object Reminder {
    private const val CHANNEL_ID = "reminders"

    fun fire(context: Context, payload: ReminderPayload) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 声音与震动由 ReminderPlayer 负责，渠道本身静音。
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
                enableVibration(false)
            },
        )
        // The stop intent is also the delete intent, so swiping the notification away stops the
        // ringing as well.
        val stop = action(context, payload, ReminderReceiver.ACTION_STOP)
        val n = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(payload.title)
            .setContentText(payload.text)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setDeleteIntent(stop)
            .addAction(Notification.Action.Builder(null, "延后 ${payload.snoozeMinutes} 分钟", action(context, payload, ReminderReceiver.ACTION_SNOOZE)).build())
            .addAction(Notification.Action.Builder(null, "停止", stop).build())
            .build()
        nm.notify(payload.notifId, n)
        // Playback starts only after the notification has been posted.
        ReminderPlayer.play(context, payload.mode, payload.soundUri)
    }

    /** 停止响铃并收起该提醒的通知。 */
    internal fun dismiss(context: Context, payload: ReminderPayload) {
        ReminderPlayer.stop()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(payload.notifId)
    }

    /**
     * The request code is notifId. Intents that differ only in action are still distinct, so
     * snooze, stop and the scheduled fire each get their own PendingIntent. FLAG_UPDATE_CURRENT
     * refreshes the extras when the same notifId comes again.
     */
    private fun action(context: Context, payload: ReminderPayload, action: String): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).setAction(action)
        payload.writeTo(intent)
        return PendingIntent.getBroadcast(context, payload.notifId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
