/*
 * Turns a per-item key function into a per-index one by passing items[i] to key.
 */
package com.fenranix.app.ui.screens.notices

import com.fenranix.app.data.model.MarketItem

internal class FleaMarketKeyAt(
    private val key: (Any) -> Any,
    private val items: List<MarketItem>
) : Function1<Int, Any> {
    override operator fun invoke(`i`: Int): Any = key(items[i])
}
