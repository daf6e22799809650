/*
 * Fetches campus services at the given base as models; any error propagates to the caller.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.CampusService
import com.fenranix.app.data.remote.toModel

suspend fun AppViewModel.campusServices(base: String): List<CampusService> = api.campusServices(base).map { it.toModel() }
