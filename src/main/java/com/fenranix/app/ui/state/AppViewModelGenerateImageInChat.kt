/*
 * Runs one in-chat image generation: it takes the prompt from the user's text, calls the image API
 * on the IO dispatcher, and rewrites the AI message at aiIndex. The new message holds an error, a
 * server-hosted image URL or a decoded bitmap, and isGeneratingImage is cleared in every path. The
 * finally block ends streaming and saves the chat whether the call succeeded, failed or was
 * cancelled.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.ai.AiNotifier
import com.fenranix.app.ai.ImageSkill
import com.fenranix.app.data.model.AiModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

suspend fun AppViewModel.generateImageInChat(
    displayText: String,
    aiIndex: Int,
    cfg: ServerConfig,
    model: AiModel
) {
    try {
        val prompt = ImageSkill.extractPrompt(displayText)
        val resp = withContext(Dispatchers.IO) {
            generateImageInChatResp(cfg, model, prompt)
        }
        when {
            // A non-blank error takes priority, even if a URL or image data also came back.
            resp.error.isNotBlank() ->
                updateChatMessage(aiIndex) { it.copy(text = "⚠️ 图片生成失败：${resp.error}", isGeneratingImage = false) }
            resp.serverUrl.isNotBlank() -> {
                // 服务端返回的是相对路径，拼成绝对 URL
                val abs = cfg.baseUrl.trimEnd('/') + resp.serverUrl
                updateChatMessage(aiIndex) {
                    it.copy(text = "已生成图片（`![]($abs)`）", imageUrl = abs, isGeneratingImage = false)
                }
            }
            else -> {
                val bmp = withContext(Dispatchers.IO) { decodeGenImage(resp) }
                if (bmp != null) {
                    updateChatMessage(aiIndex) {
                        it.copy(text = "已生成：$prompt", image = bmp, isGeneratingImage = false)
                    }
                } else {
                    updateChatMessage(aiIndex) {
                        it.copy(text = "⚠️ 图片解码失败（上游未返回图像）", isGeneratingImage = false)
                    }
                }
            }
        }
        // This runs after every branch, including the error message, so prompt tokens are counted
        // even when no image was produced.
        addTokensAsync(countTokens(prompt))
        if (!aiChatVisible) {
            AiNotifier.notifyReplyDone(getApplication(), "图片已生成")
        }
    } catch (e: Exception) {
        // On cancellation, any text already in the message is kept, and the exception is rethrown
        // so the coroutine's cancellation still propagates.
        if (e is CancellationException) {
            updateChatMessage(aiIndex) {
                it.copy(text = it.text.ifBlank { "（已取消）" }, isGeneratingImage = false)
            }
            throw e
        }
        updateChatMessage(aiIndex) {
            it.copy(text = "⚠️ ${e.message ?: "图片生成失败"}", isGeneratingImage = false)
        }
    } finally {
        _aiChat.update { it.copy(streaming = false) }
        persistCurrentChat()
    }
}
