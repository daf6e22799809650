/*
 * Fetches market items for base and maps each with toModel; failures reach the caller.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.MarketItem
import com.fenranix.app.data.remote.toModel

suspend fun AppViewModel.loadMarket(base: String): List<MarketItem> =
    api.market(base).map { it.toModel() }
