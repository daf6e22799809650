/*
 * Holds the user's preferences as one immutable value with defaults, covering appearance, bottom
 * tab layout, notification switches with quiet hours, privacy, lab flags, and saved market and
 * gift card ids. visibleTabIds turns tabOrder and hiddenTabs into the list of tabs to show.
 */
package com.fenranix.app.data.model

data class UserSettings(
    // 外观
    val locale: String = "zh",
    val darkMode: Boolean = false,
    val paletteId: String = "indigo",
    val islandEnabled: Boolean = true,

    // 底部 Tab
    val tabOrder: List<String> = listOf("campus", "notes", "stream", "notices", "files"),
    val hiddenTabs: Set<String> = emptySet(),   // 隐藏的 tab id
    val defaultTab: String = "stream",

    // 通知
    val notifyClass: Boolean = true,
    val notifyDdl: Boolean = true,
    val notifyTodo: Boolean = true,
    val notifySchool: Boolean = true,
    val notifyMarket: Boolean = false,
    val notifyAi: Boolean = true,
    val dndEnabled: Boolean = false,
    val dndStart: String = "23:00",
    val dndEnd: String = "07:00",

    // 隐私
    val privShowCollege: Boolean = true,
    val privProfileVisible: Boolean = true,

    // 实验室
    val labEdgeBack: Boolean = true,  // 边缘返回
    val labImmersiveStream: Boolean = false,  // 沉浸式动态

    val devShowFps: Boolean = false,    // 开发者：显示 FPS

    // 二手集市收藏
    val favoriteMarketIds: List<String> = emptyList(),

    // 已使用的礼品卡
    val usedGiftCards: List<String> = emptyList(),
) {
    fun visibleTabIds(): List<String> {
        // An empty tabOrder falls back to the default five tabs, so clearing the order can never
        // leave the bar empty.
        val order = when (tabOrder.isEmpty()) {
            true -> listOf("campus", "notes", "stream", "notices", "files")
            else -> tabOrder
        }
        // stream 页始终保留，不受隐藏设置影响
        val visible = order.filter { it == "stream" || it !in hiddenTabs }
        // If tabOrder lacks stream, it is appended last; for example, order [campus, notes] with
        // hiddenTabs {notes} yields [campus, stream].
        return if (visible.contains("stream")) visible else visible + "stream"
    }
}
