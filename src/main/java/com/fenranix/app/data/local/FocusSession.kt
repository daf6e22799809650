package com.fenranix.app.data.local

import kotlinx.serialization.Serializable

/** 一筆專注階段紀錄。 */
@Serializable
data class FocusSession(
    val startEpoch: Long, // 開始時間（epoch 毫秒）
    val durationSec: Int, // 階段秒數
    val kind: String      // 階段種類，例如 "pomodoro"
)
