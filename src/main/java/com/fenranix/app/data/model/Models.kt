/*
 * Converts raw model data to and from the forms the app uses. Course session lists go to and from
 * JSON, and a failure gives an empty result instead of an exception. Week strings become sorted
 * week numbers. Event type keys map to a label, icon and colour, with a shared fallback for
 * unknown keys. Event time strings become epoch milliseconds in the system zone, which
 * eventRepTime uses to choose an event's representative moment. File names or URLs map to an icon
 * key.
 */
package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// ── CourseSession JSON serialisation ──
private val CourseSessionJson = Json { ignoreUnknownKeys = true }
/**
 * Unknown JSON keys are ignored. Encoding falls back to "[]" and malformed input decodes to an
 * empty list.
 */
private val CourseSessionListSer = ListSerializer(CourseSession.serializer())
fun encodeCourseSessions(list: List<CourseSession>): String =
    runCatching { CourseSessionJson.encodeToString(CourseSessionListSer, list) }.getOrDefault("[]")
fun decodeCourseSessions(json: String): List<CourseSession> =
    runCatching { CourseSessionJson.decodeFromString(CourseSessionListSer, json) }.getOrDefault(emptyList())

/** 课程周次解析：去掉"周"字后按逗号/顿号/中文逗号拆分、a-b 区间、支持 单/双 */
fun parseWeeks(raw: String): List<Int> {
    // Every "周" is removed, so "1-5单周, 8" becomes "1-5单, 8". Its part "1-5单" gives 1, 3, 5 and "8"
    // gives 8, so the result is [1, 3, 5, 8].
    val s = raw.replace("周", "").trim()
    if (s.isEmpty()) return emptyList()
    // The sorted set removes duplicate weeks from overlapping parts and keeps the output
    // ascending.
    val result = sortedSetOf<Int>()
    for (part in s.split(',', '，', '、')) {
        val p = part.trim()
        if (p.isEmpty()) continue
        val single = p.contains("单")
        val dbl = p.contains("双")
        val pp = p.replace("单", "").replace("双", "").trim()
        // find rather than matches, so text around a range is tolerated. A reversed range such as
        // "5-3" adds nothing.
        val re = Regex("(\\d+)\\s*-\\s*(\\d+)").find(pp)
        if (re != null) {
            var i = re.groupValues[1].toInt()
            val j = re.groupValues[2].toInt()
            while (i <= j) {
                // 单 drops even weeks and 双 drops odd ones. If a part has both marks, every week in
                // its range is dropped.
                if (!(single && i % 2 == 0) && !(dbl && i % 2 == 1)) result.add(i)
                i++
            }
        } else {
            // A part that is neither a range nor a plain number is skipped. Its 单/双 mark has no
            // effect here.
            pp.toIntOrNull()?.let { result.add(it) }
        }
    }
    return result.toList()
}

/** 在线课程：按 id 查找课程 */
fun List<OnlineCourse>.partOf(courseId: String): OnlineCourse? = firstOrNull { it.id == courseId }

private val EVENT_TYPE_META: Map<String, EventTypeMeta> = mapOf(
    "todo" to EventTypeMeta("待办", "check-circle", Color(0xFF10C08A)),
    "classes" to EventTypeMeta("上课", "book", Color(0xFF5B5BF0)),
    "memo" to EventTypeMeta("备忘", "note", Color(0xFFF0922E)),
    "homework" to EventTypeMeta("作业", "edit", Color(0xFFFF5A4D)),
    "lecture" to EventTypeMeta("讲座", "mic", Color(0xFFB257F0)),
    "volunteering" to EventTypeMeta("志愿", "heart", Color(0xFFE0518A)),
    "metting" to EventTypeMeta("会议", "users", Color(0xFF2BA6E0)),
    "exam" to EventTypeMeta("考试", "assignment", Color(0xFFFF7A1A)),
    "competition" to EventTypeMeta("竞赛", "trophy", Color(0xFFF0B429)),
    "executive" to EventTypeMeta("行政", "briefcase", Color(0xFF7A8699)),
    "notice" to EventTypeMeta("通知", "bell", Color(0xFF3B82F6)),
)
/**
 * "notice" has metadata above but is left out of this list.
 */
val EVENT_TYPES: List<String> = listOf(
    "todo", "classes", "memo", "homework", "lecture",
    "volunteering", "metting", "exam", "competition", "executive",
)

private val EVENT_TYPE_FALLBACK = EventTypeMeta("事件", "calendar", Color(0xFF7A8699))

/**
 * Any key not in the table, including "notice"'s absence from EVENT_TYPES aside, resolves to the
 * 事件/calendar/grey fallback.
 */
fun eventTypeLabel(type: String): String = (EVENT_TYPE_META[type] ?: EVENT_TYPE_FALLBACK).label
fun eventTypeIcon(type: String): String = (EVENT_TYPE_META[type] ?: EVENT_TYPE_FALLBACK).icon
fun eventTypeColor(type: String): Color = (EVENT_TYPE_META[type] ?: EVENT_TYPE_FALLBACK).color

/**
 * 解析事件时间字符串为毫秒时间戳。
 * 支持格式：
 *   "YYYY-MM-DD"、"YYYY-MM-DD HH:MM"（含T容错）、"HH:MM"（今天）
 * 返回 null 表示无法解析。
 */
fun parseEventTime(s: String): Long? {
    // Every 'T' becomes a space, so ISO-style "YYYY-MM-DDTHH:MM" is handled by the date-time
    // branch.
    val str = s.trim().replace('T', ' ')
    if (str.isEmpty()) return null
    val zone = ZoneId.systemDefault()
    return try {
        when {
            // YYYY-MM-DD HH:MM
            Regex("""^\d{4}-\d{1,2}-\d{1,2}[ ]\d{1,2}:\d{2}""").matches(str) -> {
                val (datePart, timePart) = str.split(" ", limit = 2)
                val (y, mo, d) = datePart.split("-").map { it.toInt() }
                val (h, mi) = timePart.split(":").map { it.toInt() }
                LocalDateTime.of(y, mo, d, h, mi)
            }
            // YYYY-MM-DD （按当天 23:59 计）
            Regex("""^\d{4}-\d{1,2}-\d{1,2}""").matches(str) -> {
                val (y, mo, d) = str.split("-").map { it.toInt() }
                // A bare date counts as 23:59 on that day.
                LocalDate.of(y, mo, d).atTime(23, 59)
            }
            // HH:MM （今天）
            Regex("""^\d{1,2}:\d{2}""").matches(str) -> {
                val (h, mi) = str.split(":").map { it.toInt() }
                LocalDate.now().atTime(h, mi)
            }
            else -> return null
        }.let { ldt -> ldt.atZone(zone).toInstant().toEpochMilli() }
    } catch (e: Throwable) {
        null
    }
}

/** 事件在日程中的"代表时间"：最近即将到达（未来）或最后。 */
fun eventRepTime(ev: EventItem): LocalDateTime? {
    val now = System.currentTimeMillis()
    // Timeline entries that cannot be parsed are skipped.
    val ts = ev.timeline.mapNotNull { parseEventTime(it.time) }
    if (ts.isEmpty()) return null
    val future = ts.filter { it >= now }
    // At now = 10:00 with entries at 09:00 and 12:00, 12:00 is chosen. If all entries are past,
    // the latest one is chosen.
    val target = if (future.isNotEmpty()) future.min() else ts.max()
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(target), ZoneId.systemDefault())
}

/**
 * 根据文件名/URL 扩展名推断文件图标。
 * 返回: pdf/doc/image/archive/audio/video/file/link
 */
fun fileIconFor(nameOrUrl: String): String {
    // Query, fragment and trailing slash are cut first, so "x/a.PDF?v=1" gives "pdf". A last path
    // part with no dot gives "link", so a host's dots don't count.
    val clean = nameOrUrl.substringBefore('?').substringBefore('#').trimEnd('/')
    // With no dot in the last path part, the default "" maps to "link".
    val ext = clean.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    return when (ext) {
        "pdf" -> "pdf"
        "doc", "docx", "rtf", "odt", "txt", "md" -> "doc"
        "jpg", "jpeg", "png", "gif", "webp", "svg", "bmp", "heic" -> "image"
        "zip", "rar", "7z", "tar", "gz" -> "archive"
        "mp3", "wav", "flac", "m4a", "aac", "ogg" -> "audio"
        "mp4", "webm", "mkv", "mov", "avi", "flv" -> "video"
        "" -> "link"
        else -> "file"
    }
}
