/*
 * Sends a recording's bytes to the currently connected server for transcription. The server
 * address is read again on every readiness check and call, so a server change needs no new
 * instance.
 */
package com.fenranix.app.ai

import com.fenranix.app.data.remote.FenranixApi
import java.io.File

/**
 * 服务器端 Whisper 转写实现。
 *
 * 说明：
 *  - 把录音文件内容交给当前连接的服务器完成转写；
 *  - 未配置服务器地址时 [ready] 为 false。
 *
 * [baseUrl] 返回当前连接的服务器地址（未连接时返回 null）。
 */
class ServerWhisperTranscriber(
    private val api: FenranixApi,
    private val baseUrl: () -> String?,
) : TranscriptionService {

    override val ready: Boolean
        get() = !baseUrl().isNullOrBlank()

    override suspend fun transcribe(audio: File, lang: String): String {
        val url = baseUrl()
            ?: error("未连接服务器，无法转写")
        // A file with no extension, such as "clip", is sent with the format m4a.
        val format = audio.extension.ifBlank { "m4a" }
        return api.transcribe(url, audio.readBytes(), lang, format)
    }
}
