package com.fenranix.app.ui.state

enum class DownloadStatus { IDLE, DOWNLOADING, DONE, ERROR }

/** 一个云盘文件或附件的下载进度。 */
data class FileDownload(
    val status: DownloadStatus = DownloadStatus.IDLE,
    val done: Long = 0,
    val total: Long = 0,
    val message: String = "",
)
