package com.fenranix.app.ui.state

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import com.fenranix.app.ai.AiNotifier
import com.fenranix.app.ai.LocalLlm
import com.fenranix.app.ai.ModelRepository
import com.fenranix.app.data.model.AiChatMessage
import com.fenranix.app.data.remote.FenranixApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Main app state, exposed as a single [StateFlow][kotlinx.coroutines.flow.StateFlow].
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    val state = _state.asStateFlow()

    private val api = FenranixApi()
    private val modelRepo = ModelRepository(application)
    private val localLlm = LocalLlm(application)
    private val _aiChat = MutableStateFlow(AiChatState())

    /** Low-level streaming that switches on the selected engine: the local
     *  model if selected, else the self-hosted relay. With images, the local
     *  model is loaded in multimodal mode; remote models get the images
     *  directly if multimodal, else the OCR text of the images. */
    private fun rawChatStream(prompt: String, images: List<Bitmap>): Flow<String> = flow {
        val ai = _state.value.ai
        if (ai.engine == AiEngine.LOCAL) {
            if (ai.modelStatus != ModelStatus.READY) throw IllegalStateException("本地模型未就绪，请在设置或下方下载/导入模型")
            val path = modelRepo.modelFile(ai.modelFileName).absolutePath
            val isVision = images.isNotEmpty()
            // The loading flag is raised only when no model is loaded yet, so a reload of an
            // already loaded model shows no loading state.
            _state.update { it.copy(ai = it.ai.copy(loadingModel = !localLlm.isLoaded)) }
            try {
                withContext(Dispatchers.IO) { localLlm.ensureLoaded(path, enableVision = isVision) }
            } catch (e: Exception) {
                // Clear the loading flag before rethrowing, or the UI would stay in the loading
                // state. A load failure with images is reported as a text-only model.
                _state.update { it.copy(ai = it.ai.copy(loadingModel = false)) }
                if (isVision) throw IllegalStateException("当前本地模型不支持图片识别（纯文本模型）。请改用多模态模型，或仅发送文字。")
                throw e
            }
            _state.update { it.copy(ai = it.ai.copy(loadingModel = false)) }
            emitAll(localLlm.streamResponse(prompt, images))
            // Return here so a local reply never falls through to the relay path.
            return@flow
        }
        val srv = _state.value.serverConfig
        if (!srv.enabled) throw IllegalStateException("该模型经自建服务器中转，请先在设置中启用并连接服务器")
        val model = ai.selectedModel ?: throw IllegalStateException("未选择云端模型")
        val modelName = model.modelName ?: throw IllegalStateException("未选择云端模型")
        // Thinking is requested only when the user enabled it and the model supports it.
        val enableThinking = _aiChat.value.thinkingEnabled && model.supportsThinking
        if (images.isEmpty()) {
            emitAll(api.chatCompletionsStream(srv.baseUrl, modelName, prompt, model.maxTokens, enableThinking))
            return@flow
        }
        // Images are encoded once, off the main thread, and the bytes are reused by both branches.
        val jpegs = withContext(Dispatchers.IO) { imgBytes(images) }
        if (model.isMultimodal) {
            emitAll(api.chatCompletionsStream(srv.baseUrl, modelName, prompt, model.maxTokens, enableThinking, images = jpegs))
        } else {
            // This notice is emitted before OCR runs, so it reaches the collector first.
            emit("（仅 OCR：当前模型不支持直接读取图片，已自动识别图中文字）\n\n")
            val text = withContext(Dispatchers.IO) { ocrText(srv, jpegs) }
            val combined = "图片中识别到的文字内容：\n$text\n\n用户问题：$prompt"
            emitAll(api.chatCompletionsStream(srv.baseUrl, modelName, combined, model.maxTokens, enableThinking))
        }
    }.flowOn(Dispatchers.Default)

    @Volatile private var appForeground = false
    @Volatile private var aiScreenActive = false
    /** Marks whether the AI chat screen is shown; showing it clears the AI notification. */
    fun setAiScreenActive(active: Boolean) {
        aiScreenActive = active
        if (active) AiNotifier.cancel(getApplication())
    }
    fun setAppForeground(foreground: Boolean) { appForeground = foreground }
    /** Opens the AI chat sub-page (when signed in) unless it is already on top. */
    fun openAiChatExternally() {
        val s = _state.value
        if (s.authStage != AuthStage.APP) return
        // Skip the push if the chat page is already on top, so it never stacks twice.
        if (s.subStack.lastOrNull()?.type == "ai-chat") return
        pushSub("ai-chat", "Fusion AI")
    }
    /**
     * The chat counts as visible only while the app is in the foreground and the chat screen is
     * active.
     */
    private val aiChatVisible get() = appForeground && aiScreenActive

    private fun updateChatMessage(index: Int, transform: (AiChatMessageUi) -> AiChatMessageUi) {
        _aiChat.update { st ->
            if (index !in st.messages.indices) st
            else st.copy(messages = st.messages.toMutableList().also { it[index] = transform(it[index]) })
        }
    }

    /** Saves the current chat via [persistConversation] once it holds a user
     *  message, and keeps the returned conversation id. */
    private fun persistCurrentChat() {
        val msgs = _aiChat.value.messages
        // A chat with no user message is never saved.
        if (msgs.isEmpty() || msgs.none { it.who == "me" }) return
        val id = persistConversation(
            _aiChat.value.conversationId,
            msgs.map { AiChatMessage(if (it.who == "me") "user" else "ai", it.text) },
        )
        // The returned id is passed back on the next save of this chat.
        _aiChat.update { it.copy(conversationId = id) }
    }

}
