/*
 * Holds an account's AI usage as a serializable record of tier, usage windows, allowed models and
 * weekly counts.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing JSON key decodes as free tier, an empty list or zero.
 */
@Serializable
data class AiUsageDto(
    val tier: String = "free",
    val windows: List<UsageWindowDto> = emptyList(),
    val allowedModels: List<String> = emptyList(),
    val tokensUsedWeek: Long = 0,
    val imageQuotaWeek: Long = 0,
    val imageUsedWeek: Long = 0,
)
