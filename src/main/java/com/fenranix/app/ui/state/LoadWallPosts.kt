package com.fenranix.app.ui.state

import com.fenranix.app.data.model.WallPost
import com.fenranix.app.data.remote.toModel

/** 加载墙上的动态。 */
internal suspend fun AppViewModel.loadWallPosts(base: String): List<WallPost> =
    api.wallPosts(base).map { it.toModel() }
