package com.fenranix.app.ui.state

/** 底栏主页面；id 与 UserSettings.tabOrder 里的键一致。 */
enum class MainPage(val id: String, val label: String, val iconName: String) {
    STREAM("stream", "日程", "stream"),
    NOTICES("notices", "广场", "bell"),
    CAMPUS("campus", "校园", "school"),
    FILES("files", "文件", "folder"),
    NOTES("notes", "笔记", "note"),
    ADMIN("admin", "管理", "shield"),
}
