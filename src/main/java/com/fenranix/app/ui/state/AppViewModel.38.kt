package com.fenranix.app.ui.state

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.ai.AiSkills
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.toModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val api: FenranixApi = FenranixApi()

    /**
     * 从服务器拉取会话列表，处理后重新加载本地会话；结果以 toast 提示。
     */
    fun pullConversations() {
        val cfg = _state.value.serverConfig
        // With the server disabled nothing is launched; the user only sees a toast.
        if (!cfg.enabled) return showToast("未连接服务器", "globe")
        viewModelScope.launch {
            val result = runCatching {
                val dtos = api.fetchConversations(cfg.baseUrl)
                val convs = dtos.map { it.toModel() }
                // Conversion runs on the IO dispatcher, and the reload waits for it so the list
                // shows the converted conversations.
                withContext(Dispatchers.IO) {
                    app.convertConversations(convs)
                }
                loadConversationsInternal()
            }
            // The success toast appears only after conversion and reload both finished; any
            // failure in fetch, mapping or reload falls through to the failure toast.
            if (result.isSuccess) showToast("已从云端拉取", "check")
            result.onFailure { showToast("拉取失败：${it.message ?: "未连接"}", "globe") }
        }
    }

    /** 根据最近一段会话给出最多 5 条用户向的下一步问题。本地模型 / 服务器未就绪时返回空列表。 */
    suspend fun suggestFollowups(history: List<Pair<String, String>>): List<String> {
        val s = _state.value
        if (s.ai.engine == AiEngine.LOCAL) return emptyList()
        // At most the last 8 turns are used, with blank messages dropped; each message is cut to
        // 200 characters when the prompt is built.
        val recent = history.takeLast(8).filter { it.second.isNotBlank() }
        if (recent.isEmpty()) return emptyList()
        val convo = recent.joinToString("\n") { (role, text) ->
            val who = if (role == "me") "用户" else "助手"
            "$who：${text.take(200)}"
        }
        val prompt = "你是对话推荐引擎。基于以下对话，站在用户角度，列出 3 到 5 个用户接下来最可能想问的简短问题。" +
                "要求：每个问题单独一行；口语化、不超过 20 字；只输出问题本身，不要编号、不要解释、不要任何多余文字。\n\n" +
                "对话：\n$convo"

        // Chunks are collected in full first, because lines can only be parsed once the stream
        // ends.
        val accum = StringBuilder()
        try {
            val cfg = s.serverConfig
            val mid = s.ai.selectedModel?.modelName
            if (!cfg.enabled || mid == null) return emptyList()
            api.chatCompletionsStream(cfg.baseUrl, mid, prompt, s.ai.selectedModel?.maxTokens ?: 0).collect { accum.append(it) }
        } catch (e: Exception) {
            return emptyList()
        }
        // 解析行：剥掉常见项目符号/编号，过滤过短、过长的行并去重
        return accum.lineSequence()
            .map { it.trim() }
            .map { it.removePrefix("-").removePrefix("*").removePrefix("•").trim() }
            .map { it.replace(Regex("^\\d+\\s*[.、)]\\s*"), "").trim() }
            .map { it.trim('"', '"', '"', '「', '」', '·').trim() }
            .filter { it.length in 2..40 }
            .distinct()
            .take(5)
            .toList()
    }

    /**
     * 对话专用入口：发送前由 [AiSkills.augment] 做本地预处理，再经 [rawChatStream] 发送并由 [trackTokens] 统计。
     */
    fun streamAiReply(userText: String, images: List<Bitmap> = emptyList()): Flow<String> {
        val s = _state.value
        // The augmented text is both sent and passed to token tracking, so the counts include what
        // augment added.
        val final = AiSkills.augment(userText, s.data)
        return trackTokens(final, rawChatStream(final, images))
    }

}
