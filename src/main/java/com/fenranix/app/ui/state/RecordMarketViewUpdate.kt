/*
 * Copies the view count from a server response onto the matching market item in the shared UI
 * state.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.remote.MarketItemDto
import kotlinx.coroutines.flow.update

// 用服务器返回的访问量更新本地市场条目
internal class RecordMarketViewUpdate(
    private val model: AppViewModel,
    private val itemId: String,
    private val dto: MarketItemDto,
) {
    suspend operator fun invoke() {
        // The update lambda may run again on a concurrent change, so it must stay pure. Items with
        // a different id are kept as they are.
        model._state.update { prev ->
            prev.copy(data = prev.data.copy(market = prev.data.market.map { if (it.id == itemId) it.copy(views = dto.views) else it }))
        }
    }
}
