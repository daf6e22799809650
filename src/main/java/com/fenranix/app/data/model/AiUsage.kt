/*
 * Holds a user's AI usage limits and checks them before model or image use.
 */
package com.fenranix.app.data.model

data class AiUsage(
    val tier: String = "free",
    val windows: List<AiUsageWindow> = emptyList(),
    val allowedModels: List<String> = emptyList(),
    val tokensUsedWeek: Long = 0,
    val imageQuotaWeek: Long = 0,
    val imageUsedWeek: Long = 0,
) {
    /**
     * Local models always pass, and an empty allow-list permits every model; otherwise the id or
     * the model name must be listed.
     */
    fun allows(model: AiModel): Boolean =
        model.isLocal || allowedModels.isEmpty() || model.id in allowedModels || model.modelName in allowedModels

    /**
     * True with no windows; otherwise every window needs remaining above zero.
     */
    val hasQuota: Boolean
        get() = windows.isEmpty() || windows.all { it.remaining > 0 }

    /** 本周剩余生图张数；无限额时为 Long.MAX_VALUE（不限）。 */
    val imageRemaining: Long
        get() = if (imageQuotaWeek <= 0) Long.MAX_VALUE else (imageQuotaWeek - imageUsedWeek).coerceAtLeast(0)

    /**
     * A quota of zero or below means unlimited; with quota 10 and used 10 this is false.
     */
    val hasImageQuota: Boolean
        get() = imageQuotaWeek <= 0 || imageUsedWeek < imageQuotaWeek
}
