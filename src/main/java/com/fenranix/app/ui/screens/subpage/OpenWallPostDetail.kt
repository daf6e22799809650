/*
 * Wraps opening a wall post in a () -> Unit object so it can serve as a card's click handler.
 */
package com.fenranix.app.ui.screens.subpage

import com.fenranix.app.data.model.WallPost
import com.fenranix.app.ui.state.AppViewModel

private fun OpenWallPostDetail(
    viewModel: AppViewModel,
    post: WallPost
) {
    // The post id is passed as the argument of the detail subpage.
    viewModel.pushSub("wall-detail", "帖子详情", post.id) }

/** 帖子卡片的主点击：打开帖子详情。 */
internal class OpenWallPostClick(private val viewModel: AppViewModel, private val post: WallPost) : () -> Unit {
    override fun invoke() = OpenWallPostDetail(viewModel, post)
}
