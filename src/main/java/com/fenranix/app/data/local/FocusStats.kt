package com.fenranix.app.data.local

/** 專注統計的計算結果。 */
data class FocusStats(
    val todayPomodoros: Int,      // 本日完成番茄數
    val todayFocusSec: Int,       // 本日專注秒數
    val streakDays: Int,          // 連續天數（含今日，若今日有紀錄）
    val weekMinutes: List<Int>    // 本週一(index0)~週日(6)的專注分鐘數
) {
    /** 週/日總和皆為 0 代表尚無任何紀錄。 */
    val isEmpty: Boolean
        get() = todayFocusSec == 0 && streakDays == 0 && weekMinutes.all { it == 0 }
}
