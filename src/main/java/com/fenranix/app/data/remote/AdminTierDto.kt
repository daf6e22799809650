package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A server-defined subscription tier: name, price, colour, storage, permissions and AI quotas.
 */
@Serializable
data class AdminTierDto(
    val id: String,
    val name: String,
    val price: Int,
    val colorHex: String,
    val storage: String,
    val perms: Map<String, Boolean> = emptyMap(),
    val aiModels: List<String> = emptyList(),
    val aiQuota5h: Long = 0,
    val aiQuotaWeek: Long = 0,
    // Weekly image-generation allowance.
    val aiImageQuotaWeek: Long = 0,
    // Display name of the tier's advertised model.
    val advertisedModel: String = "",
    // Yearly discount the tier is offered with (0 = none).
    val yearlyDiscount: Int = 0,
)
