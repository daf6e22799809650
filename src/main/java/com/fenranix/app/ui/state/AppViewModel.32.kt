package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.model.FileItem
import com.fenranix.app.data.model.TimelinePoint
import com.fenranix.app.data.model.parseEventTime
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.ShareRequest
import com.fenranix.app.data.remote.ShareResolveDto
import com.fenranix.app.data.remote.TransferRequest
import com.fenranix.app.data.remote.toModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Cloud-share flows of AppViewModel: consuming a pending deep link,
// resolving and transferring shares, inserting a cloud file link,
// and deciding whether a timeline is still active. They rely on the members
// listed below, which are declared elsewhere in the class.
//
//   val _state: MutableStateFlow<AppState>
//   fun showToast(text: String, iconName: String)
//   fun pushSub(type: String, title: String, refId: String)
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = FenranixApi()

    private fun consumePendingDeepLink() {
        val token = _state.value.pendingShareToken ?: return
        // The token is cleared before pushing the screen, so a repeated call returns early and the
        // link opens only once.
        _state.update { it.copy(pendingShareToken = null) }
        pushSub("file-share-transfer", "保存到我的云盘", token)
    }

    fun resolveShare(token: String, code: String = "", onResult: (ShareResolveDto?, String) -> Unit) {
        val server = _state.value.serverConfig
        if (!server.enabled) {
            onResult(null, "请先连接服务器")
            return
        }
        // The request runs on IO, and every callback is switched back to Main.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                api.resolveShare(server.baseUrl, token, code.trim())
            }.onSuccess { share ->
                withContext(Dispatchers.Main) {
                    if (share == null) {
                        onResult(null, "分享无效或已删除")
                    } else if (!share.access.allowed) {
                        // The share is still passed on when access is denied, so the caller gets
                        // both its details and the reason text.
                        onResult(share, when (share.access.reason) {
                            "expired" -> "分享已过期"
                            "canceled" -> "发起人已取消分享"
                            "file_deleted" -> "分享文件已被删除"
                            else -> "分享不可访问"
                        })
                    } else {
                        onResult(share, "")
                    }
                }
            }.onFailure { error ->
                val message = error.message ?: ""
                val text = when {
                    // Checks run in order and the first match wins, so a message with both "403"
                    // and "404" maps to the extraction-code text.
                    message.contains("提取码") || message.contains("403") || message.contains("Forbidden") -> "提取码错误或需要提取码"
                    message.contains("410") || message.contains("Gone") -> "分享已过期或被取消"
                    message.contains("404") || message.contains("Not Found") -> "分享无效或已删除"
                    else -> "无法打开分享：$message"
                }
                withContext(Dispatchers.Main) {
                    onResult(null, text)
                }
            }
        }
    }

    fun transferShare(token: String, code: String = "", parentId: String = "", onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        val server = _state.value.serverConfig
        if (!server.enabled) {
            onResult(false, "请先连接服务器")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                api.transferShare(server.baseUrl, TransferRequest(token, code.trim(), parentId)).map { it.toModel() }
            }.onSuccess { files ->
                withContext(Dispatchers.Main) {
                    // Incoming files replace any existing entry with the same id or the same url,
                    // then are appended at the end. For example, old [a, b] plus incoming [b2]
                    // sharing b's id gives [a, b2].
                    val imported = _state.value.data.files.filterNot { old -> files.any { it.id == old.id || it.url == old.url } } + files
                    // The files stat counts only entries whose kind is "file", so other kinds in
                    // the merged list don't raise it.
                    val nextData = _state.value.data.copy(files = imported, stats = _state.value.data.stats.copy(files = imported.count { it.kind == "file" }))
                    _state.update {
                        it.copy(data = nextData, localUpdatedAt = System.currentTimeMillis())
                    }
                    onResult(true, "已保存到我的云盘")
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) { onResult(false, "保存失败：${error.message ?: "未知错误"}") }
            }
        }
    }

    fun insertCloudFileLink(id: String, onLink: (FileItem, String) -> Unit) {
        // An id not in the local file list returns silently, with no toast.
        val file = _state.value.data.files.firstOrNull { it.id == id } ?: return
        val server = _state.value.serverConfig
        if (!server.enabled) {
            showToast("请先连接服务器后再插入云盘文件", "globe")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                api.shareFile(server.baseUrl, ShareRequest(id, "", 0))
            }.onSuccess { share ->
                withContext(Dispatchers.Main) {
                    onLink(file, share.url)
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) { showToast("生成链接失败：${error.message ?: "未知错误"}", "link") }
            }
        }
    }

    private fun computeActive(timeline: List<TimelinePoint>): Boolean {
        val times = timeline.mapNotNull { parseEventTime(it.time) }
        // An empty timeline, or one with no parseable times, counts as active. Otherwise it stays
        // active until its latest point is earlier than now.
        val last = times.maxOrNull() ?: return true
        return last >= System.currentTimeMillis()
    }

}
