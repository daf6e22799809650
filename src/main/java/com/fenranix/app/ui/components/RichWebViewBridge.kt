package com.fenranix.app.ui.components

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableState

/** JS -> compose bridge: reports the rendered content height for sizing. */
internal class RichWebViewBridge(private val web: WebView, private val heightDp: MutableState<Int>) {
    @JavascriptInterface
    fun onHeight(px: Int) {
        // JS calls arrive off the UI thread; e.g. 120 becomes 124, clamped to 0..4000.
        web.post { heightDp.value = (px + 4).coerceIn(0, 4000) }
    }
}
