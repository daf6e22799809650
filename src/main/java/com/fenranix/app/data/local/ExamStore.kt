/*
 * Caches exams as a JSON list of ExamRec in app storage, in a per-user file or a shared file when
 * the id is blank. Each public method rereads the file, and synchronized methods keep one
 * instance's reads and writes from overlapping.
 */
package com.fenranix.app.data.local

import android.content.Context
import com.fenranix.app.data.model.Exam
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 考试日程本地缓存，按账号隔离。
 */
class ExamStore(context: Context, userId: String = "") {
    private val file = if (userId.isBlank()) {
        File(context.filesDir, "exams.json")
    } else {
        File(context.filesDir, "u/$userId").apply { if (!exists()) mkdirs() }.resolve("exams.json")
    }
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Since save stamps every record alike, this is the last saved batch's time, or 0 for a
     * missing, unreadable or empty cache.
     */
    @Synchronized
    fun lastSavedAt(): Long = load().maxOfOrNull { it.savedAt } ?: 0L

    /** 取回缓存的考试日程。 */
    @Synchronized
    fun exams(): List<Exam> = load().map {
        Exam(it.course, it.term, it.time, it.date, it.location, it.seat, it.teacher, it.done)
    }

    /** 整批记录使用同一保存时间戳；写入失败时静默忽略。 */
    @Synchronized
    fun save(list: List<Exam>) {
        val now = System.currentTimeMillis()
        val recs = list.map { ExamRec(it.course, it.term, it.time, it.date, it.location, it.seat, it.teacher, it.done, now) }
        runCatching { file.writeText(json.encodeToString(ListSerializer(ExamRec.serializer()), recs)) }
    }

    /**
     * Read or parse failures yield an empty list, so a corrupt file reads as no cache.
     */
    private fun load(): List<ExamRec> = runCatching {
        if (!file.exists()) emptyList()
        else json.decodeFromString(ListSerializer(ExamRec.serializer()), file.readText())
    }.getOrDefault(emptyList())
}
