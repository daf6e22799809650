/*
 * Receives results from page JavaScript and forwards each JSON string to the callback, together
 * with the request's target kind.
 */
package com.fenranix.app.ui.components

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.fenranix.app.data.campus.TargetKind
import com.fenranix.app.ui.state.AuthRequest

/**
 * JS 桥：收到 JSON 后派到主线程，连同请求的目标类型一起回调。
 */
internal class JsResultBridge(
    private val view: WebView,
    private val callback: (TargetKind, String) -> Unit,
    private val request: AuthRequest,
) {
    @JavascriptInterface
    fun onResult(json: String) {
        // JavascriptInterface methods are called off the UI thread, so post moves the callback
        // onto the view's thread.
        view.post { callback(request.kind, json) }
    }
}
