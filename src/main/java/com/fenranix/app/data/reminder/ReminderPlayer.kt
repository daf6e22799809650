/*
 * Plays a reminder mode's sound and vibration, keeping at most one MediaPlayer and one Vibrator in
 * shared singleton fields. play always calls stop first, then starts sound and vibration
 * separately, so a failure in one does not block the other. play and stop are both synchronized on
 * the object, and stop clears both fields.
 */
package com.fenranix.app.data.reminder

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * 统一提醒声音 / 震动播放器。
 *
 * 单例持有当前播放实例，由 [stop] 显式终止。播放为 best-effort：声音 / 震动
 * 失败被忽略，不抛异常。
 */
object ReminderPlayer {

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    // 持续响 / 震：稍长的双击节奏；非持续：两短击后停。
    private val LOOP_PATTERN = longArrayOf(0, 600, 400, 600, 1400)
    private val BRIEF_PATTERN = longArrayOf(0, 250, 150, 250)

    /**
     * 按 [mode] 触发响铃 / 震动。先 [stop] 终止任何上一次播放（保证同一时刻
     * 至多一组）。[soundUri] 空白 → 系统默认闹钟铃声，没有则用默认通知铃声；
     * 失败均不抛异常。
     */
    @Synchronized
    fun play(context: Context, mode: ReminderMode, soundUri: String) {
        stop()
        if (mode.sound) {
            // startSound stores the player before setting it up, so a throw partway through leaves
            // a half-built player here, and it is released and cleared.
            runCatching { startSound(context, mode.looping, soundUri) }
                .onFailure { runCatching { player?.release() }; player = null }
        }
        if (mode.vibrate) {
            runCatching { startVibration(context, mode.looping) }
        }
    }

    private fun startSound(context: Context, looping: Boolean, soundUri: String) {
        // A blank URI falls back to the alarm tone, then the notification tone. If neither exists,
        // no sound plays and vibration still runs.
        val uri: Uri = soundUri.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
            ?: RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)
            ?: return

        MediaPlayer().also { player = it }.apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            setDataSource(context, uri)
            isLooping = looping
            // A non-looping player frees itself once it finishes. A looping player runs until stop
            // releases it.
            setOnCompletionListener { if (!looping) { runCatching { release() }; player = null } }
            prepare()
            start()
        }
    }

    private fun startVibration(context: Context, looping: Boolean) {
        val v = vibrator(context) ?: return
        if (!v.hasVibrator()) return
        // The vibrator is stored only after the hardware check, so stop cancels only a vibration
        // that was started.
        vibrator = v
        val timings = if (looping) LOOP_PATTERN else BRIEF_PATTERN
        // repeat: 持续模式从索引 0 循环直至 cancel；非持续模式不重复（-1）
        v.vibrate(VibrationEffect.createWaveform(timings, if (looping) 0 else -1))
    }

    private fun vibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

    /** 停止当前响铃与震动。可从任意线程调用。 */
    @Synchronized
    fun stop() {
        // Each step is wrapped on its own, so if stop throws (for example, because the player is
        // in an illegal state), release and the vibration cancel still run.
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        runCatching { vibrator?.cancel() }
        vibrator = null
    }
}
