/*
 * Fetches notices for base; unlike loadNoticeSources, errors are not caught here.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.Notice
import com.fenranix.app.data.remote.toModel

suspend fun AppViewModel.loadNotices(base: String): List<Notice> =
    api.notices(base).map { it.toModel() }
