/*
 * Renders one wall post of a lazy list, chosen by index, building its open and like handlers and
 * handing them to WallPostCard.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.fenranix.app.data.model.WallPost
import com.fenranix.app.ui.screens.notices.WallPostCard
import com.fenranix.app.ui.state.AppViewModel

class WallPostItemContent(private val items: List<WallPost>, private val viewModel: AppViewModel) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val post = items[index]
        // Both handlers are remembered with viewModel and post as keys, so each is rebuilt only
        // when either changes.
        val onOpen = remember(viewModel, post) { OpenWallPostClick(viewModel, post) }
        val onLike = remember(viewModel, post) { WallPostLikeClick(viewModel, post) }
        WallPostCard(post, viewModel, onOpen, onLike)
    }
}
