/*
 * Holds at most one pending captcha callback in Compose state, so composables that read pending
 * recompose when request or clear changes it. A new request replaces any earlier callback without
 * invoking it.
 */
package com.fenranix.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fenranix.app.data.remote.CaptchaAnswer

/**
 * 人机验证的状态控制器：外部只调 request/clear 与读 pending。
 */
class CaptchaController {
    private var pendingState by mutableStateOf<((CaptchaAnswer) -> Unit)?>(null)

    /** 当前等待验证通过的回调，没有请求时为 null。 */
    val pending: ((CaptchaAnswer) -> Unit)?
        get() = pendingState

    /** 发起一次人机验证请求，注册通过后的回调。 */
    fun request(onPass: (CaptchaAnswer) -> Unit) {
        pendingState = onPass
    }

    /** 清空当前验证请求状态。 */
    fun clear() {
        pendingState = null
    }
}
