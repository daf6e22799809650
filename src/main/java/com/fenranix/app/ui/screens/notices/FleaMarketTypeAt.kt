/*
 * Turns an item-based contentType function into an index-based one by applying it to items[i].
 */
package com.fenranix.app.ui.screens.notices

import com.fenranix.app.data.model.MarketItem

internal class FleaMarketTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<MarketItem>
) : Function1<Int, Any?> {
    override operator fun invoke(`i`: Int): Any? = contentType(items[i])
}
