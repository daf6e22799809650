/*
 * A foreground service whose only work is to show an ongoing, low-importance notification. start
 * goes through startForegroundService, and Android then requires startForeground to be called
 * promptly, which onStartCommand does on every start. stop simply stops the service, so the
 * notification disappears with it.
 */
package com.fenranix.app.data.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * 前台保活服务：下载、AI 回复等长任务进行时挂一条常驻通知，切到后台也不被系统回收。
 * 由 [start] / [stop] 开关（调用方自行计数）。
 */
class TaskKeepAliveService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "后台任务", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("正在后台处理任务")
            .setContentText("任务完成后自动结束")
            .setOngoing(true)
            .build()
        // The DATA_SYNC type given here must also be declared for this service in the manifest.
        ServiceCompat.startForeground(this, NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // If the system kills the process, the service is not recreated.
        return START_NOT_STICKY
    }

    /**
     * Only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "keep_alive"
        private const val NOTIF_ID = 2001

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, TaskKeepAliveService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TaskKeepAliveService::class.java))
        }
    }
}
