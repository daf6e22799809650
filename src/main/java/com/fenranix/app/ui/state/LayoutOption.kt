package com.fenranix.app.ui.state

/** 页面的一种视图布局（径向菜单里的一项）。 */
data class LayoutOption(val id: String, val iconName: String, val label: String)
