package com.fenranix.app.ui.state

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.model.Attachment
import com.fenranix.app.data.model.FileItem
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.SaveRefRequest
import com.fenranix.app.data.remote.toModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = FenranixApi()
    private val localStore = LocalStore(application)

    fun saveAttachmentToDrive(att: Attachment, parentId: String) {
        // The config is read once here, so the launched request uses the server that was active
        // when the call was made.
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) {
            showToast("请先连接服务器", "globe")
            return
        }
        if (att.url.isBlank()) {
            showToast("该附件无可转存地址", "globe")
            return
        }
        // Nothing is sent when the server is disabled or the URL is blank; only a toast is shown.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                api.saveFileRef(
                    cfg.baseUrl,
                    SaveRefRequest(
                        url = att.url,
                        name = att.name,
                        kind = guessFileKind(att.name, att.mime),
                        mime = att.mime,
                        sizeBytes = att.sizeBytes,
                        parentId = parentId
                    )
                )
                // The whole list is fetched again rather than appending locally, so state matches
                // the server's view after the save.
                val files = api.files(cfg.baseUrl).map { it.toModel() }
                localStore.cacheFiles(files)
                files
            }.onSuccess { files ->
                withContext(Dispatchers.Main) {
                    applyFiles(files)
                    showToast("已转存到网盘")
                }
            }.onFailure { e ->
                withContext(Dispatchers.Main) { showTransferError(e) }
            }
        }
    }

    private fun applyFiles(files: List<FileItem>) {
        // State is updated first; a cache write failure is swallowed and leaves the shown list
        // intact.
        _state.update { it.copy(data = it.data.copy(files = files)) }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localStore.cacheFiles(files) }
        }
    }

    // Collects the ids of root and all of its descendants, walking the tree level by level.
    private fun subtreeIds(root: String, all: List<FileItem>): Set<String> {
        val out = mutableSetOf(root)
        var frontier = listOf(root)
        while (frontier.isNotEmpty()) {
            // Skipping ids already in out keeps the walk finite even if parent links form a cycle;
            // for a←b←c it returns {a, b, c} after three passes.
            val childIds = all.filter { it.parentId in frontier && it.id !in out }.map { it.id }
            out.addAll(childIds)
            frontier = childIds
        }
        return out
    }

    fun uploadFileToDrive(uri: Uri, parentId: String = "") {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) {
            showToast("请先连接服务器后再上传文件", "globe")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val ctx = getApplication<Application>()
                val name = uriDisplayName(ctx, uri)
                val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
                // "report.pdf" gives "pdf"; a name with no dot, or ending in a dot, gives "bin".
                val ext = name.substringAfterLast('.', "").ifBlank { "bin" }
                // An unreadable URI throws here, so it reaches showTransferError like any network
                // failure.
                val bytes = readUriBytes(ctx, uri) ?: error("读取文件失败")
                val dto = api.uploadBlob(cfg.baseUrl, bytes, ext, mime)
                api.saveFileRef(
                    cfg.baseUrl,
                    SaveRefRequest(
                        url = dto.url,
                        name = name,
                        kind = guessFileKind(name, mime),
                        mime = mime,
                        sizeBytes = bytes.size,
                        parentId = parentId
                    )
                )
                api.files(cfg.baseUrl).map { it.toModel() }
            }.onSuccess { files ->
                withContext(Dispatchers.Main) {
                    applyFiles(files)
                    showToast("文件已保存到网盘")
                }
            }.onFailure { e ->
                withContext(Dispatchers.Main) { showTransferError(e) }
            }
        }
    }
}
