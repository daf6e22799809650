/*
 * Keeps each course's playback position in seconds in one JSON map file, per user or top-level
 * when the user id is blank. set reads the whole map, changes one entry and rewrites the file
 * while holding the instance lock that all also uses, and any read failure yields an empty map.
 */
package com.fenranix.app.data.local

import android.content.Context
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File

/** 课程历史播放进度（秒）单文件 JSON，按 courseId 存储。 */
class CourseProgressStore(context: Context, userId: String = "") {
    // 按账号分目录隔离：不同用户互不共享；userId 为空时用顶层文件。
    private val file = if (userId.isBlank()) File(context.filesDir, "course_progress.json")
    else File(File(context.filesDir, "u/$userId").apply { if (!exists()) mkdirs() }, "course_progress.json")
    private val json = Json { ignoreUnknownKeys = true }

    @Synchronized
    fun all(): Map<String, Int> = runCatching {
        if (!file.exists()) emptyMap() else json.decodeFromString(MapSerializer(String.serializer(), Int.serializer()), file.readText())
    }.getOrDefault(emptyMap())

    fun get(courseId: String): Int = all()[courseId] ?: 0

    @Synchronized
    fun set(courseId: String, sec: Int) {
        val m = all().toMutableMap()
        // Zero or negative seconds remove the entry, so get then falls back to 0.
        if (sec > 0) m[courseId] = sec else m.remove(courseId) // 清零即删除
        // Write errors are swallowed, so set never throws on I/O failure.
        runCatching { file.writeText(json.encodeToString(MapSerializer(String.serializer(), Int.serializer()), m)) }
    }
}
