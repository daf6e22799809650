package com.fenranix.app.ui.components

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/** Serve bundled assets from a fixed host. */
internal class RichWebViewClient(private val c: Context) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
        // Other hosts return null, letting the WebView load them normally.
        if (req.url.host != "appassets.fuse") return null
        val path = req.url.path?.trimStart('/').orEmpty()
        // A missing or unopenable asset also yields null instead of throwing.
        return runCatching {
            WebResourceResponse(mimeOf(path), if (isTextAsset(path)) "UTF-8" else null, c.assets.open(path))
        }.getOrNull()
    }
}
