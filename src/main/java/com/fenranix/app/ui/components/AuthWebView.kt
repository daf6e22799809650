/*
 * Runs a sign-in and data-extraction flow inside an Android WebView hosted in Compose. It resolves
 * the target for the requested kind, picks the VPN URL or the target URL, optionally seeds
 * imported cookies, and loads that page once. The page loads behind a full-screen wait overlay
 * until the request is revealed, and a timer calls onNeedUser if that does not happen in time.
 * Mutable flags and the load error are shared with AuthWebViewClient, and the top bar reads them
 * to show banners. injectCookies writes a raw cookie string into CookieManager for the host and
 * its parent domain.
 */
package com.fenranix.app.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.fenranix.app.data.campus.AuthTarget
import com.fenranix.app.data.campus.SchoolCampusConfig
import com.fenranix.app.data.campus.TargetKind
import com.fenranix.app.ui.state.AuthRequest
import com.fenranix.app.ui.theme.LocalTokens
import kotlinx.coroutines.delay

/**
 * Full-screen in-app WebView used to authenticate for one TargetKind and extract its
 * structured data.
 *
 * Android WebView wrinkles it handles:
 *   - session/third-party cookies must be explicitly accepted;
 *   - a desktop Chrome UA is sent instead of the default mobile one;
 *   - the result arrives through the `AndroidCampus` JavaScriptInterface;
 *   - the login hand-off is detected from the URL.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AuthWebViewHost(
    request: AuthRequest,
    config: SchoolCampusConfig,
    username: String,
    password: String,
    /** Imported school cookie. When non-blank it is injected for the target URL before loading. */
    cookie: String = "",
    onResult: (TargetKind, String) -> Unit,
    onNeedUser: () -> Unit,
    onCancel: () -> Unit,
) {
    val tokens = LocalTokens.current
    val context = LocalContext.current
    // Null when the config has no target for this kind; that case cancels below.
    val target = config.target(request.kind)

    // Guard against crashes when the WebView provider is unavailable or broken on device.
    val canCreateWebView = remember {
        // remember has no key, so the probe runs once for the life of this composable: it builds
        // and destroys a throwaway WebView, and any throw (for example, a missing or broken
        // provider) yields false.
        runCatching { WebView(context).destroy() }.isSuccess
    }
    if (target == null || !canCreateWebView) {
        // onCancel runs once from an effect instead of during composition, and the early return
        // draws nothing.
        LaunchedEffect(Unit) { onCancel() }
        return
    }
    // A non-blank vpnUrl wins; otherwise the target's own URL is loaded.
    val url = request.vpnUrl.ifBlank { target.url }

    // Inject the imported cookie whenever the cookie or the requested kind changes.
    LaunchedEffect(cookie, request.kind) {
        // runCatching keeps an unparseable URL or a CookieManager failure from escaping the
        // effect.
        if (cookie.isNotBlank()) runCatching { injectCookies(url, cookie) }
    }

    val hasCredentials = username.isNotBlank() && password.isNotBlank()
    // Auto-fill needs both username and password, but a cookie alone also counts as a way to log
    // in automatically, which only lengthens the wait below.
    val hasAnyCreds = hasCredentials || cookie.isNotBlank()
    // Keyed on request.kind, so switching to another kind resets both flags and the error to their
    // initial values.
    val loginCaptured = remember(request.kind) { mutableStateOf(false) }
    val autoLoginFailed = remember(request.kind) { mutableStateOf(false) }
    // Set inside the factory; until then it is null and the top-bar actions' safe calls do
    // nothing.
    var webViewRef: android.webkit.WebView? by remember { mutableStateOf<WebView?>(null) }
    val loadError = remember(request.kind) { mutableStateOf<String?>(null) }

    // Never let the UI hang forever: if the request is still hidden after a timeout, hand it to
    // the user. The wait is longer when credentials or a cookie are available for auto-login.
    val landingUrls: List<String> =
        remember(config) { (config.loginUrlContains + config.targets.values.flatMap { it.reachedUrlContains }).distinct() }
    // Keyed on kind and revealed: when revealed turns true the pending delay is cancelled, so
    // onNeedUser fires only if the page is still hidden. For example, with a cookie but no
    // password it waits 12 s; with neither it waits 6 s.
    LaunchedEffect(request.kind, request.revealed) {
        if (!request.revealed) {
            delay(if (hasAnyCreds) 12_000 else 6_000)
            onNeedUser()
        }
    }

    // Children of this Box draw in order, so the wait overlay declared after the layout column
    // sits on top of it.
    Box(Modifier.fillMaxSize().background(tokens.bg), contentAlignment = Alignment.TopStart) {
        // Layout column: top bar stacked directly above the WebView when revealed (no overlap, no
        // empty gap). While loading it's covered by the full-screen wait overlay below.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            if (request.revealed) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(tokens.surface)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cancel is offered both here and in the wait overlay, so the user can leave
                    // in either state.
                    Text("取消", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = tokens.accent, modifier = Modifier.clickable(onClick = onCancel).padding(6.dp))
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        Text(request.title, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = tokens.text)
                    }
                    // Reload the current page
                    Text(
                        "重载", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = tokens.text2,
                        modifier = Modifier.clickable {
                            loadError.value = null
                            // The error is cleared first so its banner disappears while the page
                            // reloads.
                            runCatching { webViewRef?.reload() }
                        }.padding(6.dp),
                    )
                    // Run the target's extraction script on demand (non-interactive targets only).
                    if (!target.interactive) {
                        // The callback is null, so the script's return value is discarded here.
                        Text("抓取本页", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = tokens.accent, modifier = Modifier.clickable { runCatching { webViewRef?.evaluateJavascript(target.extractJs, null) } }.padding(6.dp))
                    }
                    // Escape hatch: open the same URL in an external browser.
                    Text(
                        "浏览器", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = tokens.text2,
                        modifier = Modifier.clickable {
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity
                            // context; runCatching absorbs the failure when no app can open the
                            // URL.
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        }.padding(6.dp),
                    )
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(tokens.border))
                // Visible load failure (with the real reason) instead of a blank page.
                loadError.value?.let { err ->
                    Text(
                        "页面加载失败：$err · 可「重载」或用「浏览器」打开后回来「抓取本页」",
                        fontSize = 12.sp, color = Color(0xFFE5484D),
                        modifier = Modifier.fillMaxWidth().background(tokens.surface3).padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
                // A load error takes priority: the auto-login banner appears only when no load
                // error is shown.
                if (autoLoginFailed.value && loadError.value == null) {
                    Text(
                        "自动登录未成功（密码可能有误或需验证码），请在下方手动完成登录",
                        fontSize = 12.sp, color = Color(0xFFE5844D),
                        modifier = Modifier.fillMaxWidth().background(tokens.surface3).padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }

            // The WebView is composed even while the request is hidden, so loading and auto-login
            // proceed behind the overlay.
            AndroidView(
                factory = { ctx ->
                    CookieManager.getInstance().setAcceptCookie(true)
                    if ((ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        // Remote debugging of page content is turned on only for debuggable
                        // builds.
                        runCatching { WebView.setWebContentsDebuggingEnabled(true) }
                    }
                    WebView(ctx).apply {
                        webViewRef = this
                        // Third-party cookie acceptance is set per WebView, so it must be applied
                        // to this instance.
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            builtInZoomControls = true
                            displayZoomControls = false
                            setSupportZoom(true)
                            javaScriptCanOpenWindowsAutomatically = true
                            // Compatibility mode lets some insecure http resources load inside
                            // https pages.
                            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            cacheMode = WebSettings.LOAD_DEFAULT
                            // Desktop Chrome user agent.
                            userAgentString = DESKTOP_UA
                        }
                        webChromeClient = WebChromeClient()
                        // Bridge exposed to page scripts as `AndroidCampus`.
                        addJavascriptInterface(JsResultBridge(this, onResult, request), "AndroidCampus")

                        // landingUrls (every login fragment plus every target's reached fragments,
                        // deduplicated, recomputed only when config changes) is passed as
                        // trustedHosts. The client receives the same state objects the top bar
                        // reads, so its writes drive the banners.
                        webViewClient = AuthWebViewClient(
                            canAutoFill = hasCredentials,
                            config = config,
                            username = username,
                            password = password,
                            onNeedUser = onNeedUser,
                            target = target,
                            autoLoginTried = loginCaptured,
                            autoLoginFailed = autoLoginFailed,
                            loadError = loadError,
                            trustedHosts = landingUrls,
                        )
                    }
                },
                modifier = Modifier.fillMaxSize(),
                // Load the target once per URL: update{} runs on every recomposition, so the
                // WebView's tag remembers the URL that was last loaded.
                update = { web -> if ((web.tag as? String) != url) { web.tag = url; if (cookie.isNotBlank()) runCatching { injectCookies(url, cookie) }; runCatching { web.loadUrl(url) } } },
            )
        }

        // Wait overlay: full-screen over the WebView while the request is not yet revealed.
        if (!request.revealed) {
            // The opaque background fully hides the WebView until the request is revealed.
            Column(
                Modifier.fillMaxSize().background(tokens.bg).padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = tokens.accent)
                Spacer(Modifier.height(20.dp))
                Text("正在登录并同步…", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = tokens.text)
                Spacer(Modifier.height(8.dp))
                Text("若长时间无响应，可手动登录", fontSize = 13.sp, color = tokens.text3)
                Spacer(Modifier.height(24.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Manual login calls onNeedUser, the same path the timeout takes.
                    Text(
                        "手动登录", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(tokens.accent).clickable(onClick = onNeedUser).padding(horizontal = 18.dp, vertical = 11.dp),
                    )
                    Text(
                        "取消", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = tokens.text,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(tokens.surface3).clickable(onClick = onCancel).padding(horizontal = 18.dp, vertical = 11.dp),
                    )
                }
            }
        }
    }
}

internal fun isLoginUrl(config: SchoolCampusConfig, url: String?): Boolean {
    val u = url ?: return false
    return config.loginUrlContains.any { u.contains(it) }
}

/**
 * Same substring rule, applied to this target's reachedUrlContains fragments.
 */
internal fun isTargetUrl(target: AuthTarget, url: String?): Boolean {
    val u = url ?: return false
    return target.reachedUrlContains.any { u.contains(it) }
}

private fun injectCookies(targetUrl: String, raw: String) {
    val cm = CookieManager.getInstance()
    cm.setAcceptCookie(true)
    // An unparseable URL, or one with no host, returns without setting any cookie.
    val host = runCatching { android.net.Uri.parse(targetUrl).host }.getOrNull() ?: return
    // Also set on the parent domain.
    val hosts = mutableListOf(host)
    val parts = host.split(".")
    // For host "portal.school.edu" (3 parts) this adds ".school.edu"; a two-part host such as
    // "school.edu" gets no parent entry.
    if (parts.size >= 3) hosts += "." + parts.takeLast(parts.size - 1).joinToString(".")
    // Splitting on both ';' and ',' flattens a header into name=value pieces, and attribute names
    // are then dropped. For example, "SID=abc; Path=/; HttpOnly" keeps only "SID=abc", because
    // "HttpOnly" has no '=' and "Path" is an attribute name.
    val pairs = raw.split(';', ',').map { it.trim() }.filter { '=' in it }.map { it.substringBefore(';').trim() }
        .filter {
            val name = it.substringBefore('=').trim().lowercase()
            name.isNotEmpty() && name !in setOf("path", "domain", "expires", "max-age", "secure", "httponly", "samesite")
        }
    // Each pair is written for every scheme and host; with two hosts that is 4 setCookie calls per
    // pair. The leading dot is trimmed to form a valid URL.
    for (scheme in listOf("https://", "http://")) for (h in hosts) {
        val u = scheme + h.trimStart('.')
        for (p in pairs) runCatching { cm.setCookie(u, "$p; Path=/") }
    }
    // flush persists the cookies to storage so they are kept beyond memory; a failure here is
    // ignored.
    runCatching { cm.flush() }
}

/**
 * Sent in place of WebView's default mobile user agent so sites serve their desktop pages.
 */
private const val DESKTOP_UA =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"
