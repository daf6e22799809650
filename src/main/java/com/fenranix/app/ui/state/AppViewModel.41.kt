package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.ai.AiConfigStore
import com.fenranix.app.ai.LocalLlm
import com.fenranix.app.ai.ModelRepository
import com.fenranix.app.ai.ServerWhisperTranscriber
import com.fenranix.app.data.model.AiTaskKind
import com.fenranix.app.data.model.AiTaskSpec
import com.fenranix.app.data.model.AiUsage
import com.fenranix.app.data.remote.FenranixApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** All UI state lives here; screens observe and call methods. */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    val state: StateFlow<AppState> = _state.asStateFlow()

    /** ID of the current user; empty by default. Token usage is recorded under it. */
    val currentUserId = MutableStateFlow("")

    /** Client for the self-hosted fenranix backend. */
    private val api = FenranixApi()
    private val aiConfigStore = AiConfigStore(application)
    private val modelRepo = ModelRepository(application)

    /** On-device LLM engine and server-side Whisper transcriber. */
    private val localLlm = LocalLlm(application)
    private val transcriber = ServerWhisperTranscriber(api) {
        _state.value.serverConfig.takeIf { it.enabled }?.baseUrl
    }

    // region AI task flow
    /** Raw token stream per inference engine. LOCAL runs on-device (loading if needed); the
     *  cloud/self-host path does NOT go through LocalLlm and never touches the local loader. */
    private fun rawTaskStream(prompt: String): Flow<String> = flow {
        // Engine, model status and the selected model come from this single snapshot. The server
        // config is re-read below.
        val s = _state.value
        if (s.ai.engine == AiEngine.LOCAL) {
            if (s.ai.modelStatus != ModelStatus.READY) {
                throw IllegalStateException("本地模型未就绪，请先在设置中下载/导入模型")
            }
            val path = modelRepo.modelFile(s.ai.modelFileName).absolutePath
            // The loading flag is raised only when a load is actually needed. It is cleared once
            // loadLocalModel returns.
            _state.update { updateAi(it) { copy(loadingModel = !localLlm.isLoaded) } }
            withContext(Dispatchers.IO) { loadLocalModel(this, path) }
            _state.update { updateAi(it) { copy(loadingModel = false) } }
            emitAll(localLlm.completeOnce(prompt))
        } else {
            // Cloud mode relays through the configured server; there is no local fallback.
            val sc = _state.value.serverConfig
            if (!sc.enabled) {
                throw IllegalStateException("该模型经自建服务器中转，请先在设置中启用并连接服务器")
            }
            val selected = s.ai.selectedModel
            val model = selected?.modelName
                ?: throw IllegalStateException("未选择云端模型")
            emitAll(api.chatCompletionsStream(sc.baseUrl, model, prompt, selected.maxTokens))
        }
    }.flowOn(Dispatchers.Default)

    /** Open the AI task panel for [spec]. */
    fun startAiTask(spec: AiTaskSpec) {
        // This replaces any task panel that is already open.
        _state.update { it.copy(aiTask = spec) }
    }

    fun closeAiTask() {
        _state.update { it.copy(aiTask = null) }
    }

    /** Apply the finished task's [text] per the task's [kind]; returns a status message. */
    fun applyAiTaskResult(kind: AiTaskKind, text: String): String {
        val trimmed = text.trim()
        // Blank output leaves notes untouched.
        if (trimmed.isBlank()) return "结果为空，未应用"
        return when (kind) {
            is AiTaskKind.Display -> "（只读结果，无需应用）"
            is AiTaskKind.ReplaceNote -> {
                val note = _state.value.data.notes.firstOrNull { it.id == kind.noteId }
                    ?: return "未找到笔记"
                saveNote(note.copy(body = trimmed))
                "已替换《${note.title}》正文"
            }
            is AiTaskKind.AppendNote -> {
                val note = _state.value.data.notes.firstOrNull { it.id == kind.noteId }
                    ?: return "未找到笔记"
                // Trailing whitespace on the old body is trimmed and a blank line is inserted, so
                // "a\n" plus "b" becomes "a\n\nb".
                saveNote(note.copy(body = note.body.trimEnd() + "\n\n" + trimmed))
                "已追加到《${note.title}》"
            }
            is AiTaskKind.NewNoteForCourse -> {
                val course = _state.value.data.onlineCourses.firstOrNull { it.id == kind.courseId }
                // If the course is not found, a default title is used, but the note is still
                // linked to courseId.
                val title = "课程总结 · " + (course?.title ?: "网课")
                addNote(title, trimmed, courseId = kind.courseId, icon = "note")
                showToast("已生成到笔记", "check")
                "已新建笔记《$title》"
            }
        }
    }
    // endregion

    // region transcription
    /** Whether the transcriber is ready. */
    val transcribeReady: Boolean get() = transcriber.ready

    /** Transcribe an audio file to text on the IO dispatcher. */
    suspend fun transcribe(file: File): String =
        withContext(Dispatchers.IO) { transcriber.transcribe(file) }
    // endregion

    // region token metering & usage
    /** Count approximate tokens of a raw string (CJK≈1/char, others≈1/4 chars). */
    private fun countTokens(s: String): Int {
        var cjk = 0
        var other = 0
        for (c in s) {
            // Only the basic CJK Unified Ideographs block counts as CJK. Kana, CJK punctuation and
            // surrogate halves each count as "other".
            if (c.code in 0x4E00..0x9FFF) cjk++ else other++
        }
        // Worked example: "你好abcde" has 2 CJK and 5 other chars, giving 2 + (5 + 3) / 4 = 4
        // tokens. The +3 rounds partial groups up, and an empty string gives 0.
        return cjk + (other + 3) / 4
    }

    /**
     * Wrap an upstream token flow to count tokens as they stream and bill prompt + output via
     * [addTokensAsync], except for requests to the self-hosted server.
     */
    private fun trackTokens(prompt: String, upstream: Flow<String>): Flow<String> = flow {
        // The base URL is trimmed and its trailing slashes are dropped before parsing. A URL with
        // no parsable host is treated as not self-hosted and is billed.
        val sc = _state.value.serverConfig
        // Requests to the self-hosted server are not metered.
        val selfHost = sc.enabled &&
            android.net.Uri.parse(sc.baseUrl.trim().trimEnd('/')).host?.endsWith("myserver.example") == true
        var output = 0
        // Billing runs only after upstream completes normally. If collection throws or is
        // cancelled, nothing is recorded.
        upstream.collect { piece ->
            output += countTokens(piece)
            emit(piece)
        }
        // Bill prompt and output tokens together.
        if (!selfHost) addTokensAsync(countTokens(prompt) + output)
    }

    /** Fetch this account's AI usage from the server when one is enabled. */
    fun refreshAiUsage() {
        val sc = _state.value.serverConfig
        if (!sc.enabled) return
        // The config is captured before launch, so the request uses the config current at call
        // time. On any failure, runCatching leaves aiUsage unchanged.
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val j = api.getUsage(sc.baseUrl, sc.token)
                    // Missing numeric fields read as 0, and a missing warn threshold reads as 0.8.
                    // A missing or JSON-null auto_upgrade becomes null.
                    AiUsage(
                        monthUsed = j.optLong("used_tokens"),
                        monthlyQuota = j.optLong("monthly_tokens"),
                        monthStart = j.optString("month_start"),
                        tier = j.optString("tier").takeIf { it.isNotBlank() },
                        topUpTokens = j.optLong("top_up_tokens"),
                        totalQuota = j.optLong("total_tokens"),
                        totalUsage = j.optLong("total_used_tokens"),
                        tierCap = j.optLong("tier_cap_tokens"),
                        warnThreshold = j.optDouble("warn_threshold", 0.8),
                        tierRank = j.optInt("tier_rank"),
                        nextTier = j.optString("next_tier").takeIf { it.isNotBlank() },
                        autoUpgrade = if (j.isNull("auto_upgrade")) null else j.optBoolean("auto_upgrade"),
                    )
                }
            }.onSuccess { u ->
                _state.update { updateAi(it) { copy(aiUsage = u) } }
                // If the usage no longer allows the selected cloud model, switch to the first
                // available model.
                val sel = _state.value.ai.selectedModel
                // Local selections are never switched. With an empty model list, the selection
                // stays as it is.
                if (sel != null && !sel.isLocal && !u.allows(sel)) {
                    _state.value.ai.availableModels.firstOrNull()?.let { selectModel(it.id) }
                }
            }
        }
    }

    /** Add [n] tokens to the displayed usage counter and record them for the current user. */
    private fun addTokensAsync(n: Int) {
        // Zero or negative counts are ignored.
        if (n <= 0) return
        // Bump the in-memory counter first so the UI updates immediately.
        _state.update { updateAi(it) { copy(tokensUsed = tokensUsed + n) } }
        // The user ID is read at call time and may be empty.
        val uid = currentUserId.value
        viewModelScope.launch { aiConfigStore.addTokens(uid, n.toLong()) }
    }
    // endregion
}
