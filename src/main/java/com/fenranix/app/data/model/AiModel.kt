/*
 * Describes a configured AI model; derived properties supply its display label, locality and kind.
 */
package com.fenranix.app.data.model

data class AiModel(
    val id: String,
    val provider: String,
    val modelName: String,
    val callMethod: String,
    val url: String = "",
    val apiKey: String = "",
    val sizeBytes: Long = 0,
    val maxTokens: Int = 0,
    val price: Double = 1.0,
    val builtin: Boolean = false,
    /** chat = 文本对话 · image = 文生图 */
    val kind: String = "chat",
    /** 模型是否具备深度思考的能力 */
    val supportsThinking: Boolean = false,
    /** 是否多模态（可识别图片输入） */
    val isMultimodal: Boolean = false
) {
    /**
     * A blank provider yields just modelName; otherwise provider and modelName are joined by a
     * middle dot.
     */
    val displayName: String get() =
        if (provider.isBlank()) modelName else "$provider · $modelName"
    /**
     * True only when callMethod is exactly "local"; the comparison is case-sensitive.
     */
    val isLocal: Boolean get() = callMethod == "local"
    val isImage: Boolean get() = kind == "image"
}
