/*
 * Fetches campus tiles at the given base as models; any error propagates to the caller.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.CampusTile
import com.fenranix.app.data.remote.toModel

suspend fun AppViewModel.campusTiles(base: String): List<CampusTile> = api.campusTiles(base).map { it.toModel() }
