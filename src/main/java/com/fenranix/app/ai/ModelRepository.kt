/*
 * Downloads model files over HTTP into an app-private "models" folder, or imports a file the user
 * picked through a content URI, and reports byte progress through a callback. A download streams
 * into "<name>.part". When that file already holds bytes, it resumes with a Range header, then
 * renames the part file to the final name, or copies it if the rename fails. An import works the
 * same way through "<name>.import". isReady, partialBytes, delete and deletePart read or remove
 * these same paths. close shuts down the one shared HTTP client that every download uses.
 */
package com.fenranix.app.ai

import android.content.Context
import android.net.Uri
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.contentLength
import java.io.File
import java.io.FileOutputStream

/**
 * 模型的下载与本地存储。
 *
 * - 下载使用 HTTP Range 续传：文件以 "<name>.part" 暂存，
 *   下载完成后改名为最终文件（改名失败时复制）；再次下载会从断点继续。
 * - 真实网络实现基于 Ktor（OkHttp 引擎），支持流式读取大文件并按 Content-Length 回报进度。
 */
class ModelRepository(private val context: Context) {

    // 单次请求不设超时。
    private val client = HttpClient(OkHttp) {
        // There is no limit on the whole request, so a large file can stream as long as it needs.
        // Connecting may take at most 60 s, and a socket that stalls with no data fails after 120
        // s.
        install(HttpTimeout) {
            requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS
            connectTimeoutMillis = 60_000
            socketTimeoutMillis = 120_000
        }
        engine {
            config { retryOnConnectionFailure(true) }
        }
    }

    /**
     * The path is rebuilt on each access and the folder is created if it is missing, so callers
     * never have to create it first.
     */
    private val modelsDir: File
        get() = File(context.filesDir, "models").apply { if (!exists()) mkdirs() }

    /** 最终模型文件路径。 */
    fun modelFile(fileName: String): File = File(modelsDir, fileName)

    private fun partFile(fileName: String): File = File(modelsDir, "$fileName.part")

    fun isReady(fileName: String): Boolean {
        val file = modelFile(fileName)
        return file.exists() && file.length() > 0
    }

    /**
     * 下载模型。[onProgress] 回报 (已下载字节, 总字节)；总字节未知时为 -1。
     * 支持断点续传；已完成则直接返回。返回最终模型文件。
     */
    suspend fun download(
        url: String,
        token: String,
        fileName: String,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): File {
        val finalFile = modelFile(fileName)
        val part = partFile(fileName)
        // The size of an existing partial file decides whether to resume; 0 means a fresh download
        // from the start.
        val already = if (part.exists()) part.length() else 0L
        var total = -1L

        client.prepareGet {
            url(url)
            if (token.isNotBlank()) header(HttpHeaders.Authorization, "Bearer ${token.trim()}")
            // With 1,000 bytes already on disk, this asks for "bytes=1000-", which is only the
            // remainder.
            if (already > 0L) header(HttpHeaders.Range, "bytes=$already-")
        }.execute { response ->
            val status = response.status.value
            // 416：请求范围超出文件大小，视为已下载完成
            if (status == 416) {
                // 已完成：直接尝试提交
                onProgress(already, already)
                // This leaves only the execute block, so the commit code below still runs and
                // turns the existing part file into the final file.
                return@execute
            }
            check(status == 200 || status == 206) { "下载失败：HTTP $status" }

            // A 206 counts as a resume only when bytes were asked for from an offset. A 200
            // carries the whole file, so the old part file is deleted below and written again from
            // zero.
            val resuming = status == 206 && already > 0L
            if (resuming) {
                val contentRange = response.headers[HttpHeaders.ContentRange]
                // The total comes from a header like "bytes 1000-4999/5000", giving 5000. Without
                // it, the total is the bytes already on disk plus the remaining length, 1000 +
                // 4000 = 5000. Otherwise it is -1.
                total = contentRange?.substringAfter('/')?.toLongOrNull()
                    ?: (response.contentLength()?.takeIf { it > 0 }?.let { already + it } ?: -1L)
            } else {
                total = response.contentLength() ?: -1L
                if (part.exists()) part.delete()
            }

            val source = response.bodyAsChannel()
            val buffer = ByteArray(64 * 1024)
            var downloaded = if (resuming) already else 0L
            // Append mode is used only when resuming, so new bytes land after those already on
            // disk.
            FileOutputStream(part, resuming).use { out ->
                onProgress(downloaded, total)
                while (true) {
                    val read = source.readAvailable(buffer, 0, buffer.size)
                    if (read == -1) break
                    // A read that returns zero bytes writes nothing and just loops to read again.
                    if (read == 0) continue
                    out.write(buffer, 0, read)
                    downloaded += read
                    onProgress(downloaded, total)
                }
                out.flush()
            }
        }

        // 提交：改名，失败时复制
        if (finalFile.exists()) finalFile.delete()
        // If renameTo fails, the part file is copied over the final name and then deleted, so no
        // part file is left behind.
        if (!part.renameTo(finalFile)) {
            part.copyTo(finalFile, overwrite = true)
            part.delete()
        }
        return finalFile
    }

    /** 已下载的部分字节数（续传进度），无则 0。 */
    fun partialBytes(fileName: String): Long {
        val part = partFile(fileName)
        return if (part.exists()) part.length() else 0L
    }

    /**
     * 将用户在设备上选定的模型文件导入到应用私有目录，命名为 [fileName]。
     * 通过内容 URI 分块拷贝（不整个载入内存），并以 [onProgress] 回报 (已拷贝字节, 总字节)；
     * 总字节不可知时为 -1。返回最终模型文件。
     */
    suspend fun importFrom(
        uri: Uri,
        fileName: String,
        onProgress: (copied: Long, total: Long) -> Unit,
    ): File {
        // Any exception or a null descriptor gives -1, which is passed on to onProgress as an
        // unknown total.
        val total = runCatching {
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
        }.getOrNull() ?: -1L

        val dest = modelFile(fileName)
        // The copy goes to a separate ".import" file, so an existing model is replaced only after
        // the copy has finished.
        val tmp = File(modelsDir, "$fileName.import")

        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        out.write(buffer, 0, read)
                        copied += read
                        onProgress(copied, total)
                    }
                    out.flush()
                }
            } ?: error("无法打开所选文件")
        } catch (e: Throwable) {
            // On any error, including an input stream that could not be opened, the partial copy
            // is removed and the error is thrown again.
            tmp.delete()
            throw e
        }

        if (dest.exists()) dest.delete()
        if (!tmp.renameTo(dest)) {
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }
        return dest
    }

    /**
     * Removes both the finished model and any partial download of it.
     */
    fun delete(fileName: String) {
        modelFile(fileName).delete()
        partFile(fileName).delete()
    }

    /** 仅删除进行中的断点文件（保留已完成的模型）。 */
    fun deletePart(fileName: String) {
        partFile(fileName).delete()
    }

    fun close() = client.close()
}
