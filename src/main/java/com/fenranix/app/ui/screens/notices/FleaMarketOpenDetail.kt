/*
 * A no-argument click handler that calls viewModel.pushSub with "market-detail" and the captured
 * item's title and id.
 */
package com.fenranix.app.ui.screens.notices

import com.fenranix.app.data.model.MarketItem
import com.fenranix.app.ui.state.AppViewModel

internal class FleaMarketOpenDetail(
    private val viewModel: AppViewModel,
    private val item: MarketItem
) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.pushSub("market-detail", item.title, item.id)
    }
}
