package com.fenranix.app.ui.screens.notices

import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.eventRepTime
import com.fenranix.app.data.model.eventTypeLabel
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 通知卡片上的分类：事件类型的名称，如「通知」「竞赛」。 */
internal val EventItem.category: String get() = eventTypeLabel(eventType)

/** 发布来源：频道记下的来源名，即 {"school":"教务处"} 里的「教务处」。 */
internal val EventItem.sourceName: String get() = sourceRefId

/** 卡片上的时间：时间线的代表时间；没有时间线时取抓取到它的时间。 */
internal val EventItem.displayTime: String
    get() = (eventRepTime(this) ?: LocalDateTime.ofInstant(Instant.ofEpochMilli(capturedAt), ZoneId.systemDefault()))
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
