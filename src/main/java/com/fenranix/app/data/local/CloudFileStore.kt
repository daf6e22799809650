/*
 * Downloads remote files over HTTP into app-private storage, in a shared folder or a per-user
 * folder. An interrupted download resumes from a ".part" file. The finished file is named from the
 * id plus the lowercased extension of the original name. download writes the part file and reports
 * progress; partialBytes, isReady, existing and delete find files in the same directory by
 * matching the name without its extension against the id. fileInDir checks every built path so it
 * stays directly inside dir, and close shuts the HTTP client that all downloads share.
 */
package com.fenranix.app.data.local

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentLength
import java.io.File
import java.io.FileOutputStream

/**
 * 云端文件的本地缓存。
 *
 * 所有文件直接写到 [Context.getFilesDir]/cloud_files — 这是 app 私有存储，
 * 不经过 MediaStore，因此**不会出现在系统相册里**。
 *
 *  - 下载：支持断点续传（HTTP Range）+ 进度回调
 *  - 缓存路径：固定，去除扩展后的文件名为文件 id，扩展名取自原始文件名
 *  - 后续打开：直接读本地 file://，无需走网络
 */
class CloudFileStore(context: Context, userId: String = "") {

    /**
     * A blank userId uses "cloud_files"; any other value nests the folder under "u/<userId>".
     */
    private val dir: File = File(context.filesDir, if (userId.isBlank()) "cloud_files" else "u/$userId/cloud_files").apply {
        if (!exists()) mkdirs()
    }

    private val client: HttpClient = HttpClient(OkHttp) {
        install(HttpTimeout) {
            // With no overall request limit, a long download is bounded only by the 60 s connect
            // and 120 s socket idle timeouts.
            requestTimeoutMillis = Long.MAX_VALUE
            connectTimeoutMillis = 60_000
            socketTimeoutMillis = 120_000
        }
        engine {
            config {
                retryOnConnectionFailure(true)
            }
        }
    }

    /** 根据 id + name 推断落地文件名（保留原始扩展名） */
    fun localFile(id: String, name: String): File {
        // Example: id "42" with name "Photo.JPG" gives "42.jpg"; a name without a dot gives just
        // "42".
        val ext = name.substringAfterLast('.', "").lowercase()
        val finalName = if (ext.isNotBlank()) "$id.$ext" else id
        return fileInDir(finalName)
    }

    /** 临时分片文件，文件没下载完之前用 .part 后缀，结束时 rename */
    private fun partFile(id: String): File = fileInDir("$id.part")

    /** 缓存文件只能直接位于 [dir] 下 */
    private fun fileInDir(fileName: String): File {
        val f = File(dir, fileName)
        // A file name containing a separator or ".." resolves outside dir and throws
        // IllegalArgumentException, e.g. id "../x".
        require(f.canonicalFile.parentFile == dir.canonicalFile) { "invalid file name: $fileName" }
        return f
    }

    /** 已下载的字节数（用于断点续传） */
    fun partialBytes(id: String): Long {
        val part = partFile(id)
        return if (part.exists()) part.length() else 0L
    }

    /**
     * A name such as "42.jpg" matches id "42"; "42.part" is skipped, and so is an empty file.
     */
    fun isReady(id: String): Boolean {
        // 除 .part 外任何扩展名的非空文件都视为「下载好了」
        return dir.listFiles()?.any { it.isFile && it.nameWithoutExtension == id && !it.extension.equals("part") && it.length() > 0 } == true
    }

    /**
     * Unlike isReady, this also returns a zero-length file, and takes the first match in listing
     * order.
     */
    fun existing(id: String): File? {
        return dir.listFiles()?.firstOrNull { it.isFile && it.nameWithoutExtension == id && !it.extension.equals("part") }
    }

    /**
     * 流式下载。
     *
     * @param url 完整下载 URL
     * @param id  文件 id（用作缓存名）
     * @param name 原始文件名（用于扩展名）
     * @param onProgress (downloadedBytes, totalBytes) 进度回调，totalBytes < 0 表示未知
     *
     * 返回下载完成后的 File。出错或被取消时抛出异常。
     */
    suspend fun download(
        url: String,
        id: String,
        name: String,
        onProgress: (Long, Long) -> Unit,
    ): File {
        val part = partFile(id)
        val rangeStart = if (part.exists()) part.length() else 0L
        client.prepareRequest {
            this.url(url)
            if (rangeStart > 0) header(HttpHeaders.Range, "bytes=$rangeStart-")
            method = HttpMethod.Get
        }.execute { resp ->
            val status = resp.status.value
            when (status) {
                // 416 means the requested range is past the end, so the part is taken as complete
                // and only renamed below.
                416 -> {
                    onProgress(rangeStart, rangeStart) // 已经下载完
                    return@execute
                }
                200, 206 -> Unit // ok
                else -> throw IllegalStateException("下载失败：HTTP $status")
            }
            // A 200 reply means the server ignored Range and sent the whole body, so the download
            // restarts from zero.
            val resume = status == 206 && rangeStart > 0
            val totalRemote = if (resume) {
                val cr = resp.headers[HttpHeaders.ContentRange] // e.g. "bytes start-end/total"
                val parsed = cr?.substringAfter('/')?.toLongOrNull()
                // Example: "bytes 1000-4999/5000" gives 5000; without that header, rangeStart 1000
                // plus Content-Length 4000 also gives 5000; otherwise -1.
                parsed ?: (resp.contentLength()?.takeIf { it > 0 }?.let { rangeStart + it } ?: -1L)
            } else {
                resp.contentLength() ?: -1L
            }
            // 不是续传：从头写
            if (!resume && part.exists()) part.delete()
            val channel = resp.bodyAsChannel()
            // Appends only when resuming; otherwise the stale part was deleted above.
            FileOutputStream(part, status == 206 && rangeStart > 0).use { out ->
                val buf = ByteArray(64 * 1024)
                // Starting at rangeStart makes progress count bytes of the whole file, not just
                // this response.
                var total = if (status == 206) rangeStart else 0L
                onProgress(total, totalRemote)
                while (true) {
                    val n = channel.readAvailable(buf, 0, buf.size)
                    if (n == -1) break
                    if (n == 0) continue
                    out.write(buf, 0, n)
                    total += n
                    onProgress(total, totalRemote)
                }
                out.flush()
            }
        }
        // Runs after execute has released the response, including on the 416 path.
        val finalFile = localFile(id, name)
        if (finalFile.exists()) finalFile.delete()
        if (!part.renameTo(finalFile)) {
            // rename 失败时，copy then delete
            part.copyTo(finalFile, overwrite = true)
            part.delete()
        }
        return finalFile
    }

    fun delete(id: String) {
        // Also removes the ".part" file, since its name without extension is the id.
        dir.listFiles()?.filter { it.nameWithoutExtension == id }?.forEach { it.delete() }
    }

    fun close() { client.close() }
}
