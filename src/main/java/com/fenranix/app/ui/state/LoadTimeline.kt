package com.fenranix.app.ui.state

import com.fenranix.app.data.model.TimelineSection
import com.fenranix.app.data.remote.toModel

/** 加载时间轴分区。 */
internal suspend fun AppViewModel.loadTimeline(base: String): List<TimelineSection> =
    api.timeline(base).map { it.toModel() }
