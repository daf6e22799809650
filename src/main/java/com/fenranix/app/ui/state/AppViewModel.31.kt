package com.fenranix.app.ui.state

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.ShareDto
import com.fenranix.app.data.remote.ShareRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // ── State ────────────────────────────────────────────────────────────────
    val state: StateFlow<AppState> = _state.asStateFlow()

    internal val api = FenranixApi()

    // ── Storage usage ────────────────────────────────────────────────────────
    fun refreshStorageUsage() {
        // The server config is read once before launching, so the request uses the config as it
        // was at call time.
        val server = _state.value.serverConfig
        if (!server.enabled) return
        viewModelScope.launch(Dispatchers.IO) {
            // Failures are dropped, and the previous storageUsage stays in state.
            runCatching { api.storageUsage(server.baseUrl) }
                .onSuccess { usage -> _state.update { it.copy(storageUsage = usage) } }
        }
    }

    // ── Shares ───────────────────────────────────────────────────────────────
    fun refreshShares() {
        val server = _state.value.serverConfig
        if (!server.enabled) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { api.listShares(server.baseUrl) }
                .onSuccess { list -> _state.update { it.copy(shares = list) } }
        }
    }

    fun shareFile(id: String, code: String = "", expiresInDays: Int = 0, onLink: (ShareDto) -> Unit = {}) {
        val server = _state.value.serverConfig
        if (!server.enabled) {
            showToast("请先连接服务器后再分享", "globe")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Only the code is trimmed; a blank code and zero days are sent as given.
            runCatching { api.shareFile(server.baseUrl, ShareRequest(id, code.trim(), expiresInDays)) }
                .onSuccess { dto ->
                    withContext(Dispatchers.Main) {
                        deliverShareLink(dto, onLink)
                    }
                    // Runs after the link has been delivered on Main; refreshShares launches its
                    // own coroutine.
                    refreshShares()
                }
                .onFailure { err ->
                    withContext(Dispatchers.Main) { onShareFailed(err) }
                }
        }
    }

    fun revokeShare(id: String) {
        val server = _state.value.serverConfig
        if (!server.enabled) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { api.revokeShare(server.baseUrl, id) }
                .onSuccess {
                    refreshShares()
                    withContext(Dispatchers.Main) { onShareRevoked() }
                }
                .onFailure { err ->
                    withContext(Dispatchers.Main) { onRevokeFailed(err) }
                }
        }
    }

    fun shareLinkExternally(link: String, code: String = "") {
        var content = link
        // The extraction code line is added only when the code is not blank.
        if (code.isNotBlank()) content += "\n提取码：$code"
        runCatching {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, content)
                // Both the send intent and its chooser carry FLAG_ACTIVITY_NEW_TASK, because they
                // are started from the Application context rather than an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            getApplication<Application>().startActivity(
                Intent.createChooser(intent, "分享文件链接").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure {
            // No activity could handle the share: fall back to the clipboard
            copyToClipboard("分享链接", content)
            showToast("已复制链接", "check")
        }
    }

    private fun copyToClipboard(label: String, text: String) {
        runCatching {
            val cm = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(label, text))
        }
    }

    // ── Deep link ────────────────────────────────────────────────────────────
    fun handleDeepLink(uri: Uri?) {
        if (uri == null || uri.scheme != "fenranix") return
        val host = uri.host?.lowercase()
        if (host != null && host !in listOf("folder", "", "file")) return
        var token = uri.getQueryParameter("t") ?: ""
        if (token.isBlank()) token = uri.lastPathSegment ?: ""
        if (token.isBlank()) {
            showToast("分享链接无效", "globe")
            return
        }
        // Outside AuthStage.APP the token is stored as pendingShareLink instead of opening the
        // transfer screen.
        if (_state.value.authStage == AuthStage.APP) {
            pushSub("file-share-transfer", "保存到我的云盘", token)
        } else {
            // Not signed in yet: keep the link until the app is reachable
            _state.update { it.copy(pendingShareLink = token) }
        }
    }
}
