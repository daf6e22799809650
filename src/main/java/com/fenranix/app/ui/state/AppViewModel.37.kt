package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.ai.LocalLlm
import com.fenranix.app.data.local.ConversationStore
import com.fenranix.app.data.model.AiChatMessage
import com.fenranix.app.data.model.AiConversation
import com.fenranix.app.data.remote.AiConversationDto
import com.fenranix.app.data.remote.AiMessageDto
import com.fenranix.app.data.remote.FenranixApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val state: StateFlow<AppState> = _state.asStateFlow()

    private val api = FenranixApi()
    private val localLlm: LocalLlm
    private var conversationStore: ConversationStore

    /**
     * 从本地存储读取对话列表。
     */
    fun loadConversations() {
        viewModelScope.launch {
            loadConversationsInternal()
        }
    }

    private suspend fun loadConversationsInternal() {
        val items = withContext(Dispatchers.IO) { conversationStore.list() }
        _state.update { it.copy(ai = it.ai.copy(conversations = items)) }
    }

    /**
     * 新建一个空对话（清空当前会话上下文，不写入历史）。
     */
    fun newConversation() {
        localLlm.resetConversation()
        // An empty id marks that no conversation is selected.
        _state.update { it.copy(ai = it.ai.copy(currentConversationId = "")) }
    }

    /**
     * 读取指定对话的完整消息。
     */
    suspend fun getConversation(id: String): AiConversation? = withContext(Dispatchers.IO) {
        conversationStore.load(id)
    }

    /**
     * 把当前会话消息持久化到本地存储，返回对话 id。
     */
    fun persistConversation(id: String, messages: List<AiChatMessage>): String {
        // Empty message lists save nothing and return the given id unchanged, so no new id is
        // created.
        if (messages.isEmpty()) return id
        // A blank id means no conversation is current yet, so a fresh id is taken.
        val targetId = if (id.isBlank()) conversationStore.newId() else id
        // The title is the first user message, trimmed, with newlines turned into spaces and cut
        // to 20 characters. For example, "  Hi\nthere  " becomes "Hi there". A blank result falls
        // back to the default title.
        val title = messages.firstOrNull { it.role == "user" }?.content
            ?.trim()?.replace("\n", " ")?.take(20)?.takeIf { it.isNotBlank() }
            ?: "新对话"
        val now = System.currentTimeMillis()
        val conv = AiConversation(
            id = targetId,
            title = title,
            modelId = _state.value.ai.selectedModelId,
            createdAt = now,
            updatedAt = now,
            messages = messages,
        )
        // The current id is set before the background save finishes, so callers get a usable id at
        // once.
        _state.update { it.copy(ai = it.ai.copy(currentConversationId = targetId)) }
        viewModelScope.launch(Dispatchers.IO) {
            // A failed save is ignored, and the list is reloaded anyway.
            runCatching { conversationStore.save(conv) }
            loadConversationsInternal()
        }
        return targetId
    }

    fun deleteConversation(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { conversationStore.delete(id) }
            loadConversationsInternal()
        }
        // The selection is cleared right away, without waiting for the delete.
        if (_state.value.ai.currentConversationId == id) {
            _state.update { it.copy(ai = it.ai.copy(currentConversationId = "")) }
        }
    }

    fun uploadConversations() {
        val server = _state.value.serverConfig
        if (!server.enabled) {
            showToast("未连接服务器", "globe")
            return
        }
        viewModelScope.launch {
            runCatching {
                val conversations = withContext(Dispatchers.IO) {
                    // Only conversations already in the loaded list are sent. Any that no longer
                    // load are skipped.
                    state.value.ai.conversations.mapNotNull { summary ->
                        conversationStore.load(summary.id)?.let {
                            AiConversationDto(
                                id = it.id,
                                messages = it.messages.map { msg -> AiMessageDto(msg.role, msg.content) },
                            )
                        }
                    }
                }
                api.pushConversations(server.baseUrl, conversations)
            }.onSuccess {
                showToast("已上传云端", "check")
            }.onFailure { err ->
                showToast("上传失败：${err.message ?: "未连接"}", "globe")
            }
        }
    }

}
