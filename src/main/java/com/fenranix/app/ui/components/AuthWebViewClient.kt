/*
 * Drives an authentication WebView: after each page load it flushes cookies, then either injects
 * the login fill script or hands control to the user, and on the target page runs the extraction
 * script unless the target is interactive. The MutableState flags autoLoginTried, autoLoginFailed
 * and loadError are shared with the caller, which reads them to update its UI. Main-frame load
 * errors and rejected certificates set loadError and call onNeedUser.
 */
package com.fenranix.app.ui.components

import android.net.Uri
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.fenranix.app.data.campus.AuthTarget
import com.fenranix.app.data.campus.SchoolCampusConfig

/**
 * 认证页的 WebViewClient：登录页自动填充，目标页提取数据，证书错误仅对可信主机放行。
 */
internal class AuthWebViewClient(
    private val canAutoFill: Boolean,
    private val config: SchoolCampusConfig,
    private val username: String,
    private val password: String,
    private val onNeedUser: () -> Unit,
    private val target: AuthTarget,
    private val autoLoginTried: MutableState<Boolean>,
    private val autoLoginFailed: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val trustedHosts: List<String>,
) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String?) {
        // Writes the cookies the page has set to persistent storage before any script runs on the
        // loaded page.
        CookieManager.getInstance().flush()
        when {
            // The login check comes first, so a URL that matches both the login and target
            // patterns is treated as the login page.
            isLoginUrl(config, url) -> {
                if (canAutoFill && !autoLoginTried.value) {
                    autoLoginTried.value = true
                    view.evaluateJavascript(config.fillJs(username, password), null)
                } else {
                    // Auto-fill is attempted only once. Reaching the login page again after a fill
                    // means the fill did not log in, so the attempt is marked failed.
                    if (autoLoginTried.value) autoLoginFailed.value = true
                    onNeedUser()
                }
            }
            isTargetUrl(target, url) -> {
                if (target.interactive) {
                    onNeedUser()
                } else {
                    view.evaluateJavascript(target.extractJs, null)
                }
            }
            else -> Unit
        }
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        // Also catches in-page navigations that update history without a new page load. Login URLs
        // are excluded so extraction never runs on the login page.
        if (!target.interactive && isTargetUrl(target, url) && !isLoginUrl(config, url)) {
            view.evaluateJavascript(target.extractJs, null)
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource failures are ignored. Only a failed main page stops the flow.
        if (request != null && request.isForMainFrame) {
            // A missing description, or one that throws, falls back to a fixed network error
            // message.
            loadError.value = runCatching { error?.description?.toString() }.getOrNull() ?: "网络错误"
            onNeedUser()
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError?) {
        val errUrl = error?.url ?: ""
        val errHost = runCatching { Uri.parse(errUrl).host }.getOrNull()?.lowercase()
        // An empty or unparsable URL yields no host, so the error is never trusted.
        val trusted = !errHost.isNullOrEmpty() && trustedHosts.any { host ->
            val expected = host.trim().lowercase()
            // Blank entries are skipped. For the entry "example.edu", the host "a.example.edu"
            // matches the ".example.edu" suffix, but "badexample.edu" fails because the dot is
            // required.
            expected.isNotEmpty() && (errHost == expected || errHost.endsWith(".$expected"))
        }
        if (trusted) handler.proceed() else {
            handler.cancel()
            loadError.value = "证书校验失败"
            onNeedUser()
        }
    }
}
