/*
 * Runs Android's SpeechRecognizer from Compose. rememberVoiceController keeps one recognizer per
 * composition and checks the microphone permission, then hands start to beginListening and stop to
 * stop. beginListening installs a listener that forwards the first non-blank hypothesis of partial
 * and final results, and then starts a zh-CN free-form session with partial results. The shared
 * listening flag is set on start and cleared on end of speech, on results, on errors, on a failed
 * start or on stop. The recognizer is destroyed when the composition is disposed.
 */
package com.fenranix.app.ai

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * 系统语音识别（STT，听写）：基于 Android SpeechRecognizer，
 * 开启 PARTIAL_RESULTS，边识别边回调草稿。
 */

/**
 * 系统语音识别控制器：触发一次听写并把识别文本回调给调用方。
 *
 * [onPartial]：识别过程中的草稿（实时/流式）；[onFinal]：最终结果；[onError]：错误提示。
 * [toggle] 在未开始时启动听写、听写中时停止。未授权时会申请 RECORD_AUDIO 权限。
 */
@Composable
fun rememberVoiceController(
    onPartial: (String) -> Unit,
    onFinal: (String) -> Unit,
    onError: (String) -> Unit = {},
): VoiceController {
    val context = LocalContext.current
    // Checked once. When it is false, no recognizer is created and every start only reports that
    // the device is unsupported.
    val available = remember { SpeechRecognizer.isRecognitionAvailable(context) }
    val listening = remember { mutableStateOf(false) }

    // The listener and the controller, which is remembered once, read these States, so they always
    // call the newest lambdas passed in after recomposition.
    val partial = rememberUpdatedState(onPartial)
    val final = rememberUpdatedState(onFinal)
    val err = rememberUpdatedState(onError)
    val recognizer = remember { if (available) SpeechRecognizer.createSpeechRecognizer(context) else null }

    DisposableEffect(Unit) {
        // runCatching keeps a failing destroy from throwing during disposal.
        onDispose { runCatching { recognizer?.destroy() } }
    }

    // When the permission is granted, dictation begins at once without a second toggle.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) beginListening(recognizer, listening, err, partial, final)
        else err.value("需要麦克风权限才能语音输入")
    }

    // Built only once, so availability and the captured recognizer stay fixed for the composition.
    return remember {
        VoiceController(
            available = available,
            listeningState = listening,
            onStart = {
                if (!available) {
                    err.value("当前设备不支持语音识别")
                } else if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    beginListening(recognizer, listening, err, partial, final)
                } else {
                    permission.launch(android.Manifest.permission.RECORD_AUDIO)
                }
            },
            onStop = { stop(listening, recognizer) },
        )
    }
}

private fun beginListening(
    recognizer: SpeechRecognizer?,
    listening: MutableState<Boolean>,
    err: State<(String) -> Unit>,
    partial: State<(String) -> Unit>,
    final: State<(String) -> Unit>,
) {
    if (recognizer == null) {
        err.value("当前设备不支持语音识别")
        return
    }
    // Every start installs a new listener that writes to the same listening state and callbacks.
    recognizer.setRecognitionListener(object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() { listening.value = false }
        override fun onError(error: Int) {
            listening.value = false
            // No-match and speech-timeout end the session quietly. Any other code is reported with
            // its number.
            if (error != SpeechRecognizer.ERROR_NO_MATCH && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                err.value("语音识别失败（$error）")
            }
        }
        override fun onResults(results: Bundle?) {
            listening.value = false
            // A missing, empty or blank result list ends the session without calling onFinal.
            results?.firstText()?.let { final.value(it) }
        }
        override fun onPartialResults(partialResults: Bundle?) {
            partialResults?.firstText()?.let { partial.value(it) }
        }
        override fun onEvent(eventType: Int, params: Bundle?) {}
    })
    // 中文自由文本听写，并请求草稿结果。
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
    }
    // Set before starting so the UI shows listening at once. It is reverted below if
    // startListening throws.
    listening.value = true
    runCatching { recognizer.startListening(intent) }
        .onFailure { listening.value = false; err.value("无法启动语音识别") }
}

private fun stop(listening: MutableState<Boolean>, recognizer: SpeechRecognizer?) {
    // The flag is cleared right away instead of waiting for a listener callback. A null recognizer
    // makes this only a state reset.
    listening.value = false
    runCatching { recognizer?.stopListening() }
}

/**
 * Returns the first entry of the recognition list, or null if the list is absent or empty or that
 * entry is blank.
 */
private fun Bundle.firstText(): String? =
    getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf { it.isNotBlank() }
