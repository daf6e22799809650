/*
 * Click handler that, when invoked, passes "market-detail", the item's title and its id to
 * viewModel.pushSub.
 */
package com.fenranix.app.ui.screens.subpage

import com.fenranix.app.data.model.MarketItem
import com.fenranix.app.ui.state.AppViewModel

class MarketDetailClick(private val viewModel: AppViewModel, private val item: MarketItem) : () -> Unit {
    override fun invoke() {
        viewModel.pushSub("market-detail", item.title, item.id)
    }
}
