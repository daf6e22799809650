/*
 * Renders one lazy-list row by looking up the event at the given index and drawing it as a
 * non-full-width EventCard. Its open, favorite and delete callbacks are handler objects built
 * around the shared view model.
 */
package com.fenranix.app.ui.screens.notices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.ui.screens.home.EventCard
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

/** LazyColumn items(itemContent=) 渲染体：每条列表项渲染成 [EventCard]。 */
class NoticeItemContent(
    private val items: List<EventItem>,
    private val tokens: ThemeTokens,
    private val viewModel: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val evt = items[index]
        EventCard(
            event = evt,
            tokens = tokens,
            fullWidth = false,
            onOpen = remember(viewModel) { OpenNoticeHandler(viewModel) },
            onToggleFavorite = remember(viewModel) { FavoriteNoticeHandler(viewModel) },
            onDelete = remember(viewModel) { NoticeDeleteHandler(viewModel) },
        )
    }
}
