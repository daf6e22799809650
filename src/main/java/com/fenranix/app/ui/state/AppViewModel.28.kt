package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.CloudFileStore
import com.fenranix.app.data.model.Attachment
import com.fenranix.app.data.remote.FenranixApi
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 全局状态 ViewModel。
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    val api = FenranixApi()
    /**
     * This must be assigned before downloadBlob runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cloudFileStore: CloudFileStore

    fun downloadBlob(url: String, name: String) {
        if (url.isBlank()) return
        val blobId = blobIdFor(url)
        // A blob already stored is reported DONE without needing a server connection.
        if (cloudFileStore.isReady(blobId)) {
            setDownload(blobId, FileDownload(DownloadStatus.DONE))
            return
        }
        val full = fullDownloadUrl(url)
        if (full == null) {
            setDownload(blobId, FileDownload(DownloadStatus.ERROR, message = "未连接服务器"))
            return
        }
        // 重复点击：已在下载中则忽略
        if (_state.value.fileDownloads[blobId]?.status == DownloadStatus.DOWNLOADING) return
        // DOWNLOADING is set synchronously before the launch, so a second tap hits the duplicate
        // check and returns. Progress starts from any already-stored partial bytes.
        setDownload(
            blobId,
            FileDownload(
                DownloadStatus.DOWNLOADING,
                doneBytes = cloudFileStore.partialBytes(blobId),
            ),
        )
        // A blank name falls back to "blob_" plus the blob id.
        val fname = name.ifBlank { "blob_$blobId" }
        // 后台下载保活；完成 / 失败后在 finally 释放保活。
        beginKeepAlive()
        // The keep-alive starts before the coroutine launches and is always released in finally,
        // so it stays paired even on failure or cancellation.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                runCatching {
                    cloudFileStore.download(full, blobId, fname) { done, total ->
                        setDownload(
                            blobId,
                            FileDownload(DownloadStatus.DOWNLOADING, done, total),
                        )
                    }
                }.onSuccess {
                    setDownload(blobId, FileDownload(DownloadStatus.DONE))
                }.onFailure { e ->
                    setDownload(blobId, FileDownload(DownloadStatus.ERROR, message = e.message ?: "下载失败"))
                }
            } finally {
                endKeepAlive()
            }
        }
    }

    // ── 图片上传 ──
    /**
     * 将图片转为 PNG 上传到服务器，成功后在主线程回调其 url。
     * 未连接服务器 / 上传失败时仅提示，不回调。
     */
    fun uploadImage(uri: Uri, onDone: (String) -> Unit) {
        // The config is read once before launching, so the upload uses the server chosen when it
        // was started.
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先连接服务器后再上传图片", "globe"); return }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val png = decodeImageToPng(getApplication(), uri)
                    ?: error("图片解码失败")
                api.uploadBlob(cfg.baseUrl, png, "png", "image/png")
            }.onSuccess { dto ->
                withContext(Dispatchers.Main) { onDone(dto.url) }
            }.onFailure { e ->
                withContext(Dispatchers.Main) { showToast("图片上传失败：${e.message}") }
            }
        }
    }

    // ── 通用附件上传 ──
    /**
     * 上传任意附件（不改格式/不压缩），成功后在主线程回调可引用的 [Attachment]。
     * 未连接服务器 / 上传失败时仅提示，不回调。
     */
    fun uploadAttachment(uri: Uri, onDone: (Attachment) -> Unit) {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先连接服务器后再添加附件", "globe"); return }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val app = getApplication<Application>()
                val bytes = readUriBytes(app, uri) ?: error("读取文件失败")
                val name = uriDisplayName(app, uri)
                val mime = app.contentResolver.getType(uri) ?: "application/octet-stream"
                // For example, "report.pdf" gives "pdf" and "a.tar.gz" gives "gz". A name with no
                // dot gives "bin".
                val ext = name.substringAfterLast('.', "bin")
                val blob = api.uploadBlob(cfg.baseUrl, bytes, ext, mime)
                Attachment(name = name, path = blob.url, mime = mime, size = bytes.size)
            }.onSuccess { att ->
                withContext(Dispatchers.Main) { onDone(att) }
            }.onFailure { e ->
                withContext(Dispatchers.Main) { showToast("附件上传失败：${e.message}") }
            }
        }
    }

}
