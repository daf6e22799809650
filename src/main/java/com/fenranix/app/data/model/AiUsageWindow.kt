/*
 * Counters for one quota window, with a display label picked from its type.
 */
package com.fenranix.app.data.model

data class AiUsageWindow(
    val type: String,
    val quota: Long,
    val used: Long,
    val remaining: Long,
    val resetAtMs: Long,
) {
    /**
     * Any type other than the two listed falls back to the weekly label.
     */
    val label: String
        get() = when (type) {
            "5h" -> "5 小时"
            "quota" -> "额度"
            else -> "本周"
        }
}
