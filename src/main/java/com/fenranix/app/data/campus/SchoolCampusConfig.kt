package com.fenranix.app.data.campus

/**
 * 单所学校的声明式配置：URL、登录页特征、登录自动填充 JS、教务目标与网课平台。
 *
 * @param schoolId 学校标识。
 * @param casEntryUrl CAS 登录入口地址。
 * @param loginUrlContains WebView 出现这些片段之一即视为跳到登录页。
 * @param loginFillJs 在登录页执行的 JS 模板，占位 `%USER%` / `%PASS%`（由 [fillJs] 注入 JSON 转义值）。
 * @param targets 各类教务目标。
 * @param onlineCourse 网课平台；可为 null。
 */
data class SchoolCampusConfig(
    val schoolId: String,
    val casEntryUrl: String,
    val loginUrlContains: List<String>,
    val loginFillJs: String,
    val targets: Map<TargetKind, AuthTarget>,
    val onlineCourse: OnlineCoursePlatform? = null
) {
    /**
     * Returns null when the targets map has no entry for this kind, so a school's config may omit
     * any target kind and callers must handle that absence.
     */
    fun target(kind: TargetKind): AuthTarget? = targets[kind]

    /** 组装登录填充 JS：把 [user]/[pass] 当 JSON 字符串字面量注入模板（防引号注入/破坏）。 */
    fun fillJs(user: String, pass: String): String = loginFillJs
        .replace("%USER%", jsonStr(user))
        .replace("%PASS%", jsonStr(pass))
}
