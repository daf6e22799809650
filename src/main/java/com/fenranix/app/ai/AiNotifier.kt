/*
 * Posts and cancels a single AI-reply notification. Each post re-registers the channel, builds a
 * tap intent that relaunches the app with EXTRA_OPEN_AI_CHAT set, and reuses one fixed id.
 */
package com.fenranix.app.ai

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * AI 回复完成的系统通知：对话页不可见时提醒，点击回到应用并打开 AI 对话。
 */
object AiNotifier {
    private const val CHANNEL_ID = "ai_reply"
    /**
     * Because the id is fixed, each new reply replaces the previous notice, and cancel removes it.
     */
    private const val NOTIFICATION_ID = 3001

    /** 启动页读取该 extra（为 true 时打开 AI 对话）。 */
    const val EXTRA_OPEN_AI_CHAT = "open_ai_chat"

    fun notifyReplyDone(context: Context, text: String) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "AI 回复", NotificationManager.IMPORTANCE_DEFAULT),
        )
        // SINGLE_TOP with CLEAR_TOP lets a running MainActivity receive the intent in onNewIntent.
        // If the package has no launch intent, tap stays null and tapping the notification opens
        // nothing.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.putExtra(EXTRA_OPEN_AI_CHAT, true)
            ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val tap = open?.let {
            PendingIntent.getActivity(
                context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        // Blank text falls back to a default message. The collapsed line shows at most 80
        // characters and the expanded style at most 500.
        val body = text.trim().ifBlank { "回复已完成" }
        val n = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Fusion AI 已回复")
            .setContentText(body.take(80))
            .setStyle(Notification.BigTextStyle().bigText(body.take(500)))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        nm.notify(NOTIFICATION_ID, n)
    }

    /** 撤掉回复通知（进入对话页时）。 */
    fun cancel(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }
}
