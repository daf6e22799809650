/*
 * Keeps a local snapshot of library loans as a JSON array file, one file per account when a userId
 * is given. save writes every loan with the same timestamp and replaces the whole file. loans and
 * lastSavedAt each re-read and decode that file through load.
 */
package com.fenranix.app.data.local

import android.content.Context
import com.fenranix.app.data.model.LibraryLoan
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 图书借阅本地快照: 借阅列表以 JSON 持久化到本地文件。
 */
// 非空 userId 时存放在 u/<userId> 目录下, 每个账户一份
class LibraryLoanStore(context: Context, userId: String = "") {

    /**
     * A blank userId uses filesDir/library_loans.json directly; otherwise the u/<userId> directory
     * is created first if it is missing.
     */
    private val file: File = if (userId.isBlank()) File(context.filesDir, LEGACY_FILE) else {
        File(context.filesDir, "u/$userId").apply { if (!exists()) mkdirs() }
            .let { File(it, LEGACY_FILE) }
    }
    private val json = Json { ignoreUnknownKeys = true }

    @Synchronized
    fun lastSavedAt(): Long = load().maxOfOrNull { it.savedAt } ?: 0L

    @Synchronized
    fun loans(): List<LibraryLoan> = load().map {
        LibraryLoan(it.title, it.author, it.due, it.renewable, it.overdue)
    }

    @Synchronized
    fun save(list: List<LibraryLoan>) {
        val now = System.currentTimeMillis()
        val recs = list.map { LoanRec(it.title, it.author, it.due, it.renewable, it.overdue, now) }
        runCatching {
            file.writeText(json.encodeToString(ListSerializer(LoanRec.serializer()), recs))
        }
    }

    private fun load(): List<LoanRec> = runCatching {
        // A missing file, or any read or decode error, gives an empty list.
        if (!file.exists()) return emptyList()
        json.decodeFromString(ListSerializer(LoanRec.serializer()), file.readText())
    }.getOrDefault(emptyList())

    private companion object {
        const val LEGACY_FILE = "library_loans.json"
    }
}
