package com.fenranix.app.ui.screens.subpage

import com.fenranix.app.data.model.WallPost
import com.fenranix.app.ui.state.AppViewModel

private fun ToggleWallPostLike(
    viewModel: AppViewModel,
    post: WallPost
) {
    // Only post.id reaches the view model; other WallPost fields are unused.
    viewModel.toggleWallLike(post.id) }
