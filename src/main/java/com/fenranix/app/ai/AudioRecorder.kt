package com.fenranix.app.ai

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * 轻量录音封装：用 [MediaRecorder] 把麦克风录成 AAC/M4A。
 *
 * 需已持有 RECORD_AUDIO 权限。输出到 filesDir/audio/，可用 [cancel] 丢弃。
 */
class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outFile: File? = null
    var recording: Boolean = false
        private set

    /** 开始录音；成功返回 true。 */
    fun start(): Boolean {
        // A repeated start keeps the current file and reports success.
        if (recording) return true
        val dir = File(context.filesDir, "audio").apply { if (!exists()) mkdirs() }
        val f = File(dir, "rec-${System.currentTimeMillis()}.m4a")
        // From API 31 the context constructor is used, because the no-argument constructor is
        // deprecated there.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            // MediaRecorder requires this order: source, format, encoder, then output file, then
            // prepare and start.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(16_000)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            // State is recorded only after start succeeds, so a failed start leaves the recorder
            // idle.
            recorder = r; outFile = f; recording = true
            true
        } catch (_: Throwable) {
            runCatching { r.release() }
            recording = false
            false
        }
    }

    /** 停止并返回录音文件；失败或文件为空时返回 null。 */
    fun stop(): File? {
        val r = recorder ?: return null
        val f = outFile
        return try {
            r.stop()
            r.release()
            recording = false; recorder = null; outFile = null
            // A zero-length recording is reported as null.
            f?.takeIf { it.length() > 0 }
        } catch (_: Throwable) {
            runCatching { r.release() }
            recording = false; recorder = null; outFile = null
            null
        }
    }

    /** 取消录音并删除临时文件。 */
    fun cancel() {
        // stop can throw when nothing was captured. runCatching lets release and file deletion
        // still run.
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        outFile?.delete()
        outFile = null
        recording = false
    }
}
