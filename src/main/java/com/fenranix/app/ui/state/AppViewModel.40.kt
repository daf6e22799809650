package com.fenranix.app.ui.state

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.ai.AiNotifier
import com.fenranix.app.ai.EventSkill
import com.fenranix.app.ai.ImageSkill
import com.fenranix.app.ai.LocalLlm
import com.fenranix.app.data.model.AiModel
import com.fenranix.app.data.remote.ImageGenResponse
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    val state: StateFlow<AppState> = _state.asStateFlow()

    /** 进行中的 AI 对话生成任务；新建 / 切换对话时取消它来中断输出 */
    private var aiChatJob: Job? = null

    private val localLlm: LocalLlm

    private val _aiChat: MutableStateFlow<AiChatState>

    fun aiSend(displayText: String, promptText: String, images: List<Bitmap>) {
        // Ignored while a reply is streaming, and when there is neither text nor an image.
        if (_aiChat.value.streaming || (displayText.isBlank() && images.isEmpty())) return
        // 图片生成请求：走服务器图片模型，结果直接以图片插入对话
        val imgModel = if (images.isEmpty() && displayText.isNotBlank() && ImageSkill.matches(displayText)) {
            // With no image model available this is null, and the request falls through to the
            // normal chat reply.
            _state.value.ai.availableImageModels.firstOrNull()
        } else null
        if (imgModel != null) {
            generateImageInChat(displayText, imgModel); return
        }
        _aiChat.update {
            it.copy(
                messages = it.messages + AiChatMessageUi("me", displayText, images.firstOrNull()) + AiChatMessageUi("ai", ""),
                streaming = true
            )
        }
        // The user message and an empty AI placeholder were just appended, so the last index is
        // the placeholder that tokens stream into. The streaming guard blocks new sends until this
        // job ends.
        val replyIndex = _aiChat.value.messages.lastIndex
        aiChatJob = viewModelScope.launch {
            try {
                streamAiReply(promptText, images).collect { token ->
                    _aiChat.update { st ->
                        st.copy(messages = st.messages.mapIndexed { i, m ->
                            if (i == replyIndex) m.copy(text = m.text + token) else m
                        })
                    }
                }
                // getOrNull returns an empty string if the list no longer reaches this index,
                // instead of throwing.
                val finalText = _aiChat.value.messages.getOrNull(replyIndex)?.text.orEmpty()
                val actions = EventSkill.parseActions(finalText)
                if (actions.isNotEmpty()) {
                    val stripped = EventSkill.stripActions(finalText)
                    updateChatMessage(replyIndex) {
                        it.copy(
                            text = stripped.ifBlank { "我为你准备了以下操作，请确认：" },
                            actions = actions
                        )
                    }
                } else if (finalText.isBlank()) {
                    updateChatMessage(replyIndex) { it.copy(text = "（模型没有返回内容）") }
                }
                // The notification is only sent when the chat screen is not showing.
                if (!aiChatVisible) AiNotifier.notifyReplyDone(getApplication(), _aiChat.value.messages.getOrNull(replyIndex)?.text.orEmpty())
            } catch (e: CancellationException) {
                // 用户中断：没有内容时提示“已取消”
                updateChatMessage(replyIndex) { m -> m.copy(text = m.text.ifBlank { "（已取消）" }) }
                // Rethrown so the coroutine still finishes as cancelled; only the placeholder text
                // is changed here.
                throw e
            } catch (e: Exception) {
                updateChatMessage(replyIndex) { m -> m.copy(text = "⚠️ " + (e.message ?: "生成失败")) }
            } finally {
                // Runs on success, failure and cancel alike, so the send guard is always released
                // and the partial reply is saved.
                _aiChat.update { it.copy(streaming = false) }
                persistCurrentChat()
            }
        }
    }

    /** 文生图：以图片消息插入对话流，需先连接服务器。 */
    private fun generateImageInChat(displayText: String, model: AiModel) {
        val sc = _state.value.serverConfig
        if (!sc.enabled || sc.baseUrl.isBlank()) {
            showToast("图片生成需先连接服务器", "globe"); return
        }
        _aiChat.update {
            it.copy(
                messages = it.messages + AiChatMessageUi("me", displayText) +
                    AiChatMessageUi("ai", "", isImage = true),
                streaming = true
            )
        }
        val idx = _aiChat.value.messages.lastIndex
        aiChatJob = viewModelScope.launch { runImageGeneration(displayText, sc, model, idx) }
    }

    /** 解码生成结果：优先 base64，否则从 URL 下载；失败返回 null */
    private fun decodeGenImage(resp: ImageGenResponse): Bitmap? = runCatching {
        if (resp.b64.isNotBlank()) {
            // Invalid base64 throws and bytes that are not an image give null; runCatching turns
            // both into a null result.
            val bytes = Base64.decode(resp.b64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } else if (resp.url.isBlank()) {
            null
        } else {
            URL(resp.url).openStream().use { BitmapFactory.decodeStream(it) }
        }
    }.getOrNull()

    /** 新对话：取消进行中的生成，保存当前对话并重置本地模型上下文 */
    fun aiNewConversation() {
        // Stops output into the old list before it is saved and replaced.
        aiChatJob?.cancel(); aiChatJob = null
        persistCurrentChat()
        // 重置本地模型的多轮上下文
        localLlm.resetConversation()
        _aiChat.value = AiChatState(listOf(AiChatMessageUi("ai", "新对话开始。问我任何关于今天的事情～")))
        // An empty id means no saved conversation is selected.
        _state.update { it.copy(ai = it.ai.copy(selectedConversationId = "")) }
    }

    /** 打开已保存的对话（恢复消息） */
    fun aiOpenConversation(id: String) {
        aiChatJob?.cancel(); aiChatJob = null
        viewModelScope.launch {
            // Saved before the new messages replace the current state.
            persistCurrentChat()  // 先保存当前对话再切换
            val c = getConversation(id) ?: return@launch
            // An empty saved conversation gets one placeholder line instead of an empty list.
            val msgs = if (c.messages.isEmpty()) listOf(AiChatMessageUi("ai", "（空对话）"))
            else c.messages.map { AiChatMessageUi(if (it.role == "user") "me" else "ai", it.content) }
            // 重置本地模型上下文，避免延续旧对话
            localLlm.resetConversation()
            _aiChat.value = AiChatState(msgs, conversationId = c.id)
            _state.update { it.copy(ai = it.ai.copy(selectedConversationId = c.id)) }
        }
    }

    /** 工具调用动作卡片：用户确认 → 执行各动作并记录结果 */
    fun aiConfirmActions(index: Int) {
        val msg = _aiChat.value.messages.getOrNull(index) ?: return
        // Actions are applied in order, and each result becomes one line of the summary.
        val lines = msg.actions.map { applyAiEventAction(it) }
        updateChatMessage(index) { it.copy(actionStatus = "confirmed", actionSummary = lines.joinToString("\n")) }
    }

    /** 工具调用动作卡片：用户取消，不做任何修改 */
    fun aiCancelActions(index: Int) {
        updateChatMessage(index) { it.copy(actionStatus = "cancelled") }
    }

    fun toggleThinking() = _aiChat.update { it.copy(thinkingEnabled = !it.thinkingEnabled) }

    /** AI 任务流：原始任务输出经 token 统计后返回 */
    fun runAiTask(prompt: String): Flow<String> = trackTokens(prompt, rawTaskStream(prompt))
}
