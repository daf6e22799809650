package com.fenranix.app.ui.state

/** 一个文件或 Blob 的下载状态。 */
enum class DownloadStatus { IDLE, DOWNLOADING, DONE, ERROR }

/** Download progress of one file, keyed by its id in AppState.fileDownloads. */
data class FileDownload(
    val status: DownloadStatus,
    val doneBytes: Long = 0,
    val total: Long = 0,
    val message: String? = null,
) {
    /** Share done, 0 while the total is unknown. */
    val progress: Float get() = if (total > 0) doneBytes.toFloat() / total else 0f
}
