/*
 * Records microphone audio to AAC in MPEG-4 files under the cache directory and offers it to
 * Compose through rememberAudioCapture. AudioRecorder holds one MediaRecorder and its target file;
 * a non-null recorder means recording, and stop and cancel clear both fields. rememberAudioCapture
 * keeps one recorder per composition, mirrors its state in a mutable state passed to
 * AudioCaptureController, requests RECORD_AUDIO when it is missing, and cancels the recording when
 * the composable leaves.
 */
package com.fenranix.app.ai

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.io.File

/**
 * 短时录音（AAC/M4A），落到本地缓存文件。
 * 每次录制以 [System.currentTimeMillis] 命名独立落盘，不与旧录音串扰。
 * 需已持有 RECORD_AUDIO 权限。
 */
class AudioRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    /**
     * Set before the recorder is built, so a failed setup can still delete the file.
     */
    private var pendingFile: File? = null
    /** 是否正在录音。 */
    val recording: Boolean get() = recorder != null

    /** 开始录音。已在录则直接返回 true；设备拒绝/启动失败返回 false（调用方据此提示）。 */
    @Suppress("DEPRECATION")
    fun start(): Boolean {
        if (recorder != null) return true
        val dest = File(context.cacheDir, "voice_recordings").apply { mkdirs() }
            .resolve("voice-${System.currentTimeMillis()}.m4a")
            .also { pendingFile = it }
        // API 31+ 用 MediaRecorder(context)；低版本走已弃用的 MediaRecorder()，
        // 用 @Suppress("DEPRECATION") 抑制弃用警告，二者均输出 AAC/M4A。
        var made: MediaRecorder? = null
        // Any exception from construction through start yields null here; made keeps the instance
        // so it can still be released.
        recorder = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                MediaRecorder()
            }.also { made = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(64_000)
                setAudioSamplingRate(16_000)
                setOutputFile(dest.absolutePath)
                prepare()
                start()
            }
        }.getOrNull()
        if (recorder != null) return true
        // prepare/start 失败：释放录音器、删除半成品文件，返回 false。
        made?.runCatching { release() }
        pendingFile?.runCatching { delete() }
        pendingFile = null
        return false
    }

    /** 停止并返回录音文件；未在录或停止失败则返回 null。 */
    fun stop(): File? {
        // Both fields are cleared before stopping, so the recorder is idle again even when stop
        // throws.
        val file = pendingFile
        val rec = recorder
        recorder = null
        pendingFile = null
        return if (rec != null) {
            runCatching {
                rec.stop()
                rec.release()
                // A missing or zero-byte file counts as no result and is then deleted.
                file?.takeIf { it.exists() && it.length() > 0L }
            }.onFailure { rec.runCatching { release() } }.getOrNull()
                .also { if (it == null) file?.runCatching { delete() } }
        } else null
    }

    /** 取消当前录音（如页面被销毁），丢弃半成品文件、防泄露。 */
    fun cancel() {
        // Releasing without stop drops the recording; errors are ignored.
        recorder?.runCatching { release() }
        recorder = null
        pendingFile?.runCatching { delete() }
        pendingFile = null
    }
}

@Composable
fun rememberAudioCapture(
    onResult: (File) -> Unit,
    onError: (String) -> Unit = {},
): AudioCaptureController {
    val context = LocalContext.current
    val recorder = remember { AudioRecorder(context) }
    val recording = remember { mutableStateOf(false) }
    // Updated states let the controller, which is remembered once with the first start and stop,
    // still call the latest callbacks.
    val resultCb = rememberUpdatedState(onResult)
    val errorCb = rememberUpdatedState(onError)

    DisposableEffect(Unit) {
        // Leaving the composition releases any active recorder and deletes its partial file.
        onDispose { runCatching { recorder.cancel() } }
    }

    // 授权结果只做提示，获得权限后由用户再次发起录音。
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        errorCb.value(if (granted) "已获得麦克风权限，请再次录音" else "需要麦克风权限才能录音")
    }

    fun begin() {
        if (recorder.start()) {
            // The state turns true only after a successful start.
            recording.value = true
            return
        }
        errorCb.value("无法开始录音")
    }

    fun start() {
        if (recording.value) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            begin()
            return
        }
        permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    fun stop() {
        if (!recording.value) return
        // The flag is cleared before stopping, so a failed stop still leaves the UI idle; a failed
        // stop and an empty file are both reported as empty.
        recording.value = false
        val file = recorder.stop()
        if (file != null) {
            resultCb.value(file)
            return
        }
        errorCb.value("录音为空")
    }

    return remember { AudioCaptureController(true, recording, ::start, ::stop) }
}
