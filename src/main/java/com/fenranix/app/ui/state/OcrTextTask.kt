/*
 * Sends one image to the server's OCR endpoint and returns the recognised text, or a failure
 * message.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.remote.FenranixApi

// ① OCR 单张图片转文字
internal class OcrTextTask(
    private val model: AppViewModel,
    private val config: ServerConfig,
    private val imgBytes: List<ByteArray>,
) {
    /**
     * Only the first image is sent. An empty list makes first() throw, and runCatching turns that
     * into the failure message, just as it does for a request error.
     */
    suspend operator fun invoke(): String =
        runCatching { model.api.ocrImage(config.baseUrl, imgBytes.first()) }
            .getOrElse { "（OCR 识别失败：${it.message}）" }
}
