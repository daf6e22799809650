/*
 * Turns an item-based lazy-grid span function into an index-based one. It passes the given
 * LazyGridItemSpanScope and items[i] to span and returns the resulting GridItemSpan.
 */
package com.fenranix.app.ui.screens.notices

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.fenranix.app.data.model.MarketItem

internal class FleaMarketSpanAt(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<MarketItem>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override operator fun invoke(scope: LazyGridItemSpanScope, `i`: Int): GridItemSpan =
        span(scope, items[i])
}
