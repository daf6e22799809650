package com.fenranix.app.data.campus

/**
 * 学校的网课平台（如畅课/TronClass）：站点地址与域名、对应的 CoursePlatform、直播列表的提取 JS，
 * 以及课程内容页、直播列表页和直播详情页的地址。
 *
 * @param key 平台标识。
 * @param supportUrl 平台站点根地址。
 * @param supportLabel 平台名称，用于提示与授权弹窗标题。
 * @param loginKeyword 平台在 CoursePlatform 列表里的 id，也是登录页地址里的特征片段。
 * @param hosts 平台页面所在的域名。
 * @param extractJs 在直播列表页执行、回传直播列表的 JS。
 */
data class OnlineCoursePlatform(
    val key: String,
    val supportUrl: String,
    val supportLabel: String,
    val loginKeyword: String,
    val hosts: List<String>,
    val extractJs: String,
) {
    val name: String get() = supportLabel
    val platformId: String get() = loginKeyword

    private val base: String get() = supportUrl.trimEnd('/')

    fun contentUrl(classId: String): String = "$base/course/$classId/content"
    fun livesUrl(classId: String): String = "$base/course/$classId/live"
    fun liveDetailUrl(classId: String, liveId: String): String = "$base/course/$classId/live#/$liveId/detail"
}
