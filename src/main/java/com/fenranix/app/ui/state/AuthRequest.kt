package com.fenranix.app.ui.state

import com.fenranix.app.data.campus.TargetKind

/**
 * 一次校园系统授权：打开 [kind] 对应的页面（[url] 为空时用学校配置里的地址），取回数据。
 * [refId] 是结果归属的对象（如课程 id）；[revealed] 为 true 时把网页露给用户手动登录。
 */
data class AuthRequest(
    val schoolId: String,
    val kind: TargetKind,
    val title: String,
    val url: String = "",
    val refId: String = "",
    val revealed: Boolean = false,
)
