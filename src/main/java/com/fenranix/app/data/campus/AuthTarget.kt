package com.fenranix.app.data.campus

/**
 * 一种 CAS 认证方式：认证从哪开始、跳转后落到哪、之后（非交互时）从哪一页提取什么。
 *
 * **两类认证方式**（由 [extractJs] 是否为空区分）：
 * - **非交互**（[extractJs] 非空）：落点后用 [extractJs] 从该页 DOM 提取数据。
 * - **交互**（[extractJs] 为空）：由用户在 WebView 中手动完成认证。
 */
data class AuthTarget(
    /** 认证起点 URL。 */
    val url: String,
    /** 认证完成、已跳回本系统的 URL 须包含的片段。 */
    val reachedUrlContains: List<String>,
    /**
     * 跳转后在该 WebView 里执行的提取 JS；为空表示[交互](#interactive)方式。
     */
    val extractJs: String
) {
    /** 是否为交互认证（[extractJs] 为空）。 */
    val interactive: Boolean get() = extractJs.isBlank()
}
