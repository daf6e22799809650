package com.fenranix.app.ui.state

import com.fenranix.app.data.model.NoticeSource
import com.fenranix.app.data.remote.toModel

/**
 * An empty result looks the same for a failed fetch and for no sources.
 */
suspend fun AppViewModel.loadNoticeSources(base: String): List<NoticeSource> {
    // Any failure while fetching or mapping yields an empty list.
    return runCatching { api.noticeSources(base).map { it.toModel() } }
        .getOrDefault(emptyList())
}
