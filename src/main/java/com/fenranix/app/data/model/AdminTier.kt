/*
 * Holds one subscription tier: price, colour, storage label, string-keyed permissions, and AI
 * settings that default to empty or zero.
 */
package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

data class AdminTier(
    val id: String,
    val name: String,
    val price: Int,
    val color: Color,
    val storage: String,
    val perms: Map<String, Boolean>,
    val aiModels: List<String> = emptyList(),
    val aiQuota5h: Long = 0L,
    val aiQuotaWeek: Long = 0L,
    val aiImageQuotaWeek: Long = 0L,
    val advertisedModel: String = "",
    val yearlyDiscount: Int = 0,
)
