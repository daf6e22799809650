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

/** MIME type of a bundled asset, by its extension. */
private fun mimeOf(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
    "html", "htm" -> "text/html"
    "css" -> "text/css"
    "js", "mjs" -> "application/javascript"
    "json" -> "application/json"
    "svg" -> "image/svg+xml"
    "png" -> "image/png"
    "jpg", "jpeg" -> "image/jpeg"
    "woff2" -> "font/woff2"
    "woff" -> "font/woff"
    "ttf" -> "font/ttf"
    else -> "application/octet-stream"
}

/** Assets served with a UTF-8 charset: text, scripts, JSON and SVG. */
private fun isTextAsset(path: String): Boolean =
    mimeOf(path).let { it.startsWith("text/") || it.endsWith("javascript") || it.endsWith("json") || it.endsWith("+xml") }
