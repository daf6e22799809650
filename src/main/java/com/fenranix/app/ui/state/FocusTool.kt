package com.fenranix.app.ui.state

/** 专注工具（径向菜单里的一项）。 */
enum class FocusTool(val id: String, val iconName: String, val label: String, val colorHex: Long) {
    POMODORO("pomodoro", "timer", "番茄钟", 0xFFFF5A4D),
    TIMER("timer", "clock", "计时器", 0xFF2BA6E0),
    NOISE("noise", "music", "白噪音", 0xFF10C08A),
}
