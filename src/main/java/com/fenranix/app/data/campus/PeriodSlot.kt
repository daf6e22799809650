package com.fenranix.app.data.campus

import kotlinx.serialization.Serializable

/** 一节课的时段：第 N 节 ← 起止时间。 */
@Serializable
data class PeriodSlot(val period: Int, val start: String, val end: String)
