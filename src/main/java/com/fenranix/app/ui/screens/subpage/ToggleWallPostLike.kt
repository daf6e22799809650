/*
 * Wraps toggling a post's like in a () -> Unit object used as the card's secondary click handler.
 */
package com.fenranix.app.ui.screens.subpage

import com.fenranix.app.data.model.WallPost
import com.fenranix.app.ui.state.AppViewModel

private fun ToggleWallPostLike(
    viewModel: AppViewModel,
    post: WallPost
) {
    // The toggle is keyed by the post id alone.
    viewModel.toggleWallLike(post.id) }

/** 帖子卡片的次点击：点赞或取消点赞。 */
internal class WallPostLikeClick(private val viewModel: AppViewModel, private val post: WallPost) : () -> Unit {
    override fun invoke() = ToggleWallPostLike(viewModel, post)
}
