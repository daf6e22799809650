/*
 * Loads admin connectors from the API at the given base as models.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.AdminConnector
import com.fenranix.app.data.model.AdminData
import com.fenranix.app.data.remote.toModel

suspend fun AppViewModel.connectors(base: String): List<AdminConnector> {
    // On any exception, including a mapping failure, AdminData.connectors is returned instead.
    return runCatching { api.adminConnectors(base).map { it.toModel() } }.getOrDefault(AdminData.connectors)
}
