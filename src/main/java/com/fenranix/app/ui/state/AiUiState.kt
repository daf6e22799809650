/*
 * Holds the on-device model's download and loading state, the cloud model name, and the chat
 * panel's model list, conversations and token count. Getters derive values from these fields on
 * every read: download progress, readiness, chat versus image model lists split by isImage, the
 * selected model, and models filtered by usage permission.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.ai.AiConfigStore
import com.fenranix.app.data.model.AiConversationMeta
import com.fenranix.app.data.model.AiModel
import com.fenranix.app.data.model.AiUsage

/**
 * 端侧 AI + 聊天面板 UI 状态。
 */
data class AiUiState(
    val engine: AiEngine = AiEngine.LOCAL,

    // ── 端侧模型 ──
    val modelStatus: ModelStatus = ModelStatus.ABSENT,
    val modelName: String = "Gemma 4 E2B · 端侧",
    /** 模型文件名。 */
    val modelFileName: String = "gemma-4-E2B-it.litertlm",
    /** 模型下载地址。 */
    val modelUrl: String = "",
    /** 访问 token，可为空。 */
    val token: String = "",
    /** 模型预估体积（字节）。 */
    val modelSizeBytes: Long = AiConfigStore.DEFAULT_MODEL_SIZE,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val downloadSpeed: Long = 0L,
    val engineLoading: Boolean = false,
    /** 提示文字。 */
    val message: String = "",

    // ── 端云 ──
    val cloudModel: String = "fusion-cloud",

    // ── 会话面板 ──
    /** 可选模型列表。 */
    val models: List<AiModel> = emptyList(),
    /** 选中的模型 ID。 */
    val selectedModelId: String = "",
    val conversations: List<AiConversationMeta> = emptyList(),
    val currentConversationId: String = "",

    /** 已用 token 累计。 */
    val tokensUsed: Long = 0,

    /** 当前用户的 AI 用量权限；为 null 时不过滤模型。 */
    val usage: AiUsage? = null,
) {
    /**
     * Fraction of the download done, clamped to the range 0 to 1. It is 0 while totalBytes is 0,
     * which also avoids dividing by zero. For example, 50 of 200 bytes gives 0.25.
     */
    val progress: Float
        get() = if (totalBytes > 0) (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
    /**
     * Checks modelStatus only; engineLoading is ignored.
     */
    val ready: Boolean get() = modelStatus == ModelStatus.READY

    /** 聊天模型（非图像模型）。 */
    val chatModels: List<AiModel> get() = models.filter { !it.isImage }

    /** 图像模型。 */
    val imageModels: List<AiModel> get() = models.filter { it.isImage }

    /** 当前选中的会话模型；未选则回落列表第一项。 */
    val selectedModel: AiModel? get() = chatModels.find { it.id == selectedModelId } ?: chatModels.firstOrNull()

    /** 按 [usage] 过滤后的模型；usage 为 null 时返回全部。 */
    val availableModels: List<AiModel> get() = usage?.let { u -> chatModels.filter { u.allows(it) } } ?: chatModels
    /**
     * Filters image models the same way availableModels filters chat models; a null usage returns
     * every image model.
     */
    val availableImageModels: List<AiModel> get() = usage?.let { u -> imageModels.filter { u.allows(it) } } ?: imageModels
}
