package com.fenranix.app.ui.state

import com.fenranix.app.data.campus.TargetKind

/**
 * 一次教务认证请求：AuthWebViewHost 为 [schoolId] 打开 [kind] 的页面。
 *
 * A blank [vpnUrl] opens the target's own url. [refId] is what the result belongs to: the course
 * for the online-course kinds, the school whose library the seats are reported for.
 * [revealed] turns true once the WebView is handed to the user to finish by hand.
 */
data class AuthRequest(
    val schoolId: String,
    val kind: TargetKind,
    val title: String,
    val vpnUrl: String,
    val refId: String,
    val revealed: Boolean = false,
)
