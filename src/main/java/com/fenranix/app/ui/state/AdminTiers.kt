/*
 * Loads admin tiers from the API at the given base and maps each to its model.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.AdminData
import com.fenranix.app.data.model.AdminTier
import com.fenranix.app.data.remote.toModel

suspend fun AppViewModel.adminTiers(base: String): List<AdminTier> {
    // Any exception, including one thrown while mapping, returns AdminData.adminTiers instead.
    return runCatching { api.adminTiers(base).map { it.toModel() } }.getOrDefault(AdminData.adminTiers)
}
