package com.fenranix.app.ui.state

/** 各页的默认视图。 */
val defaultViews: Map<MainPage, String> = mapOf(
    MainPage.CAMPUS to "rich",
    MainPage.NOTES to "grid",
    MainPage.STREAM to "stream",
    MainPage.NOTICES to "wall",
    MainPage.FILES to "list",
)
