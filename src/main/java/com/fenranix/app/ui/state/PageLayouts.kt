/*
 * Static per-page lists of layout options, looked up by forPage; each list keeps the order written
 * here.
 */
package com.fenranix.app.ui.state

/** 各页面可选布局。*/
object PageLayouts {
    /**
     * Ids such as list and grid recur on other pages, so an id identifies an option only within
     * one page's list.
     */
    val stream = listOf(
        LayoutOption("stream", "stream", "时间流"),
        LayoutOption("week", "calendar", "周历"),
        LayoutOption("calendar", "calendar", "月历"),
        LayoutOption("list", "rows", "列表"),
    )
    val notes = listOf(
        LayoutOption("grid", "gallery", "网格"),
        LayoutOption("list", "rows", "列表"),
    )
    val notices = listOf(
        LayoutOption("wall", "sparkle", "校园墙"),
        LayoutOption("flea", "tag", "跳蚤市场"),
        LayoutOption("notice", "bell", "学校通知"),
    )
    val files = listOf(
        LayoutOption("list", "rows", "列表"),
        LayoutOption("grid", "gallery", "网格"),
    )
    val campus = listOf(
        LayoutOption("rich", "gallery", "大图"),
        LayoutOption("compact", "rows", "紧凑"),
    )

    /**
     * Any page not matched here gets an empty list, so it offers no layout choices.
     */
    fun forPage(page: MainPage): List<LayoutOption> = when (page) {
        MainPage.STREAM -> stream
        MainPage.NOTES -> notes
        MainPage.NOTICES -> notices
        MainPage.FILES -> files
        MainPage.CAMPUS -> campus
        else -> emptyList()
    }
}
