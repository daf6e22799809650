/*
 * Caches grades as a JSON array of GradeRec, converting from Grade on save and back on read.
 * Public reads call load, which rereads the whole file each time, so nothing is held in memory.
 */
package com.fenranix.app.data.local

import android.content.Context
import com.fenranix.app.data.model.Grade
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Grade cache kept as JSON in the app's files directory. */
class GradeStore(context: Context, userId: String = "") {
    // Per-user file when a user id is given, shared file otherwise.
    private val file = if (userId.isBlank()) {
        File(context.filesDir, "grades.json")
    } else {
        File(context.filesDir, "u/$userId").apply { if (!exists()) mkdirs() }.let {
            File(it, "grades.json")
        }
    }
    private val json = Json { ignoreUnknownKeys = true }

    @Synchronized
    fun lastSavedAt(): Long = load().maxOfOrNull { it.savedAt } ?: 0L

    @Synchronized
    fun grades(): List<Grade> = load().map {
        Grade(it.term, it.termCode, it.course, it.code, it.score, it.credits, it.gpa, it.creditGpa, it.numeric)
    }

    @Synchronized
    fun save(list: List<Grade>) {
        val now = System.currentTimeMillis()
        val recs = list.map {
            GradeRec(
                it.term, it.termCode, it.course, it.code, it.score,
                it.credits, it.gpa, it.creditGpa, it.numeric, savedAt = now,
            )
        }
        // Write errors are ignored, so a failed save reports nothing.
        runCatching { file.writeText(json.encodeToString(ListSerializer(GradeRec.serializer()), recs)) }
    }

    /**
     * Missing file, read failure or bad JSON all yield an empty list.
     */
    private fun load(): List<GradeRec> = runCatching {
        if (!file.exists()) emptyList()
        else json.decodeFromString(ListSerializer(GradeRec.serializer()), file.readText())
    }.getOrDefault(emptyList())
}
