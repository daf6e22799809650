/*
 * Captures the view model and one market item, so that a card's click can be passed as a plain
 * function object.
 */
package com.fenranix.app.ui.screens.subpage

import com.fenranix.app.data.model.MarketItem
import com.fenranix.app.ui.state.AppViewModel

/**
 * seller-home 在售商品卡 onClick：打开商品详情子页
 */
internal class SellerHomeMarketClick(
    private val viewModel: AppViewModel,
    private val item: MarketItem,
) : () -> Unit {
    override fun invoke() {
        // Passes the item's title and id to the sub-page stack.
        viewModel.pushSub("market-detail", item.title, item.id)
    }
}
