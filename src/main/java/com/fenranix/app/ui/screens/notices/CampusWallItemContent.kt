/*
 * Renders the wall post at index i as a WallPostCard. Opening the card calls pushSub with
 * "wall-detail" and post.id, and liking it calls toggleWallLike(post.id).
 */
package com.fenranix.app.ui.screens.notices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.fenranix.app.data.model.WallPost
import com.fenranix.app.ui.state.AppViewModel

internal class CampusWallItemContent(
    private val items: List<WallPost>,
    private val viewModel: AppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, `i`: Int) {
        val post = items[i]
        // Keyed on viewModel and post, so each callback is rebuilt only when one of them changes.
        val onOpen = remember(viewModel, post) {
            { viewModel.pushSub("wall-detail", "校园墙", post.id) }
        }
        val onLike = remember(viewModel, post) {
            { viewModel.toggleWallLike(post.id) }
        }
        WallPostCard(
            post,
            viewModel,
            onOpen,
            onLike
        )
    }
}
