package com.fenranix.app.ui.state

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.CloudFileStore
import com.fenranix.app.data.model.FileItem
import com.fenranix.app.data.model.FileKind
import com.fenranix.app.data.model.eventRepTime
import com.fenranix.app.data.model.eventTypeLabel
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var cloudFileStore: CloudFileStore

    // ── 点「打开地图」直接跳转外部地图应用，不做应用内地点页。
    // 先用系统 geo 意图，失败则用浏览器打开高德网页搜索；都不可用 → Toast 友好提示，绝不崩。
    fun launchPlaceNavigation(context: android.content.Context, query: String) {
        if (query.isBlank()) {
            showToast("该事件没有地点", "map"); return
        }
        val enc = android.net.Uri.encode(query)
        // 优先：系统的 geo 意图（交给用户默认地图，高德/系统地图自选）。
        val ok = runCatching {
            val i = android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("geo:0,0?q=$enc")
            )
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context requires this flag.
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        }.isSuccess
        if (!ok) {
            // 兜底：浏览器打开高德网页搜索。
            val openedWeb = runCatching {
                val i = android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://uri.amap.com/search?keyword=$enc&src=Fenranix")
                )
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            }.isSuccess
            if (!openedWeb) showToast("没有可用的地图应用", "map")
        }
    }

    // ── 设置事件提醒。默认在事件开始前 15 分钟提醒（最早 3 秒后）；
    // 没有时间的事件 1 小时后提醒。snooze>0 改为 N 分钟后再提醒。
    fun remindEvent(context: Context, eventId: String, snoozeMinutes: Int = 0) {
        val s = _state.value
        val ev = s.data.events.firstOrNull { it.id == eventId } ?: return
        val now = System.currentTimeMillis()
        val repAt = ev.eventRepTime()
        val fireAt = if (snoozeMinutes > 0) {
            // The Long literal makes the multiplication 64-bit, so large snooze values cannot
            // overflow Int.
            now + snoozeMinutes * 60_000L
        } else if (repAt != null) {
            // Fires 15 minutes before the event, but never sooner than 3 seconds from now. With
            // the event at 10:05 and now at 10:00, 09:50 has passed, so it fires at 10:00:03.
            val millis = repAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - 15 * 60_000L
            millis.coerceAtLeast(now + 3_000L)
        } else {
            now + 60 * 60_000L
        }
        val whenText = repAt?.let {
            String.format("%d月%d日 %02d:%02d", it.monthValue, it.dayOfMonth, it.hour, it.minute)
        } ?: ""
        val typeLabel = eventTypeLabel(ev.eventType)
        val content = buildString {
            append(typeLabel)
            if (whenText.isNotBlank()) append(" · $whenText")
            if (ev.location.isNotBlank()) append(" · ${ev.location}")
        }
        val prefs = s.reminderPrefs.event
        val payload = com.fenranix.app.data.reminder.ReminderPayload(
            id = ev.id,
            title = ev.title,
            content = content,
            mode = prefs.reminderMode,
            customSoundUri = prefs.soundUri,
            snoozeMinutes = s.reminderPrefs.snoozeMinutes,
            category = "event"
        )
        com.fenranix.app.data.reminder.ReminderScheduler.scheduleAt(context, payload, fireAt)
        // Whole minutes, rounded down, so a 3-second reminder reads as 0 minutes.
        val text = if (snoozeMinutes > 0) "已稍后提醒（${snoozeMinutes}" else "已设置提醒（约 ${((fireAt - now) / 60_000).coerceAtLeast(0L)}"
        showToast("$text 分钟后）", "bell")
    }

    fun filesInFolder(parentId: String): List<FileItem> =
        _state.value.data.files.filter { it.parentId == parentId }

    // ─────────────────────── 云端文件下载（按需，离线） ───────────────────────
    fun isFileDownloaded(fileId: String): Boolean = cloudFileStore.isReady(fileId)

    /** 下载到手机后的本地文件（未下载为 null）。用于预览。 */
    fun downloadedFile(fileId: String): java.io.File? = cloudFileStore.existing(fileId)

    /** FileItem.url 可能是相对路径；拼上服务器 baseUrl 成为可下载 URL；
     *  未连接/无地址返回 null（不可下载）。 */
    private fun fullDownloadUrl(url: String): String? {
        if (url.isBlank()) return null
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) return null
        return cfg.baseUrl.trimEnd('/') + url
    }

    fun downloadFile(fileId: String) {
        val file = _state.value.data.files.firstOrNull { it.id == fileId } ?: return
        if (file.kind == FileKind.FOLDER) return
        // Cached files are marked done even when the server is not connected.
        if (cloudFileStore.isReady(fileId)) { setDownload(fileId, FileDownload(DownloadStatus.DONE)); return }
        val full = fullDownloadUrl(file.url) ?: run {
            setDownload(fileId, FileDownload(DownloadStatus.ERROR, message = "无下载地址或未连接服务器"))
            showToast("无下载地址或未连接服务器", "globe"); return
        }
        // Checked after the URL is resolved; a second call while one download is running does
        // nothing.
        if (_state.value.fileDownloads[fileId]?.status == DownloadStatus.DOWNLOADING) return
        // Progress starts from partialBytes rather than zero.
        setDownload(fileId, FileDownload(DownloadStatus.DOWNLOADING, cloudFileStore.partialBytes(fileId), file.sizeBytes))
        beginKeepAlive()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                runCatching {
                    cloudFileStore.download(full, fileId, file.name) { done, total ->
                        setDownload(fileId, FileDownload(DownloadStatus.DOWNLOADING, done, if (total > 0) total else file.sizeBytes))
                    }
                }.onSuccess { setDownload(fileId, FileDownload(DownloadStatus.DONE)); showToast("已下载 · ${file.name}", "check") }
                 .onFailure { e ->
                     setDownload(fileId, FileDownload(DownloadStatus.ERROR, message = e.message ?: "下载失败"))
                     showToast("下载失败：${e.message ?: "未知错误"}", "globe")
                 }
            } finally { endKeepAlive() }
        }
    }

    fun deleteDownloadedFile(fileId: String) {
        cloudFileStore.delete(fileId)
        setDownload(fileId, FileDownload(DownloadStatus.IDLE))
        showToast("已删除本地缓存", "trash")
    }

    private fun setDownload(fileId: String, d: FileDownload) {
        _state.update { it.copy(fileDownloads = it.fileDownloads + (fileId to d)) }
    }

    /** 用 FileProvider → 系统 ACTION_VIEW 交给其他应用打开（pdf/docx/jpg 等）。
     *  需先下载到本地；未下载 Toast 提示。 */
    fun openFileExternally(context: android.content.Context, fileId: String) {
        val file = _state.value.data.files.firstOrNull { it.id == fileId }
        val local = cloudFileStore.existing(fileId)
        if (local == null || !local.exists()) { showToast("请先下载该文件", "globe"); return }
        runCatching {
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context, context.packageName + ".fileprovider", local
            )
            val mime = file?.mime.takeIf { !it.isNullOrBlank() } ?: (context.contentResolver.getType(uri) ?: "*/*")
            val view = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                // Without this grant, the receiving app cannot read the content URI.
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The chooser is the intent actually started, so it needs the new-task flag as well.
            context.startActivity(android.content.Intent.createChooser(view, "用其他应用打开")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { showToast("没有可打开此类型的应用", "globe") }
    }

    // 附件用后端 href 下载 + 外部打开，与 FileItem 共用 CloudFileStore。
    /** 从附件 href 推出稳定 blob id（匹配 /files/{id}/download）；其它 href 用哈希兜底。 */
    fun blobIdFor(url: String): String {
        // For "/files/abc/download" this returns "abc", so every href naming the same backend file
        // shares one cached copy.
        Regex("""/files/([^/]+)/download""").find(url)?.let { return it.groupValues[1] }
        // Masks the signed hashCode to an unsigned 32-bit value so the id never has a minus sign;
        // a hashCode of -1 gives "blob-ffffffff". String.hashCode depends only on the content, so
        // the same href maps to the same id across runs.
        return "blob-" + (url.hashCode().toLong() and 0xffffffffL).toString(16)
    }

    fun isBlobReady(url: String): Boolean = url.isNotBlank() && cloudFileStore.isReady(blobIdFor(url))

    /** 下载到本地后的附件文件（未下载为 null）。供预览/播放用。 */
    fun blobFile(url: String): File? = cloudFileStore.existing(blobIdFor(url))

    fun openBlobExternally(context: android.content.Context, url: String, name: String, mime: String) {
        val local = cloudFileStore.existing(blobIdFor(url))
        if (local == null || !local.exists()) { showToast("请先下载该附件", "globe"); return }
        runCatching {
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context, context.packageName + ".fileprovider", local
            )
            val m = mime.ifBlank { context.contentResolver.getType(uri) ?: "*/*" }
            val view = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(uri, m)
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(android.content.Intent.createChooser(view, "用其他应用打开")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { showToast("没有可打开此类型的应用", "globe") }
    }
}
