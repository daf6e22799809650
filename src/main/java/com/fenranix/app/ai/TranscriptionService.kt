package com.fenranix.app.ai

import java.io.File

/**
 * 语音转写（听写）服务。
 *
 * 实现：
 *  - [ServerWhisperTranscriber]：通过用户连接的服务器转写录音文件；
 *    未连接时返回未就绪。
 */
interface TranscriptionService {
    /** 当前是否具备可用的转写能力。 */
    val ready: Boolean

    /** 把一段录音文件转写为文本。[lang] 为语言代码（如 zh）。 */
    suspend fun transcribe(audio: File, lang: String = "zh"): String

}
