package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.campus.CourseTableImport
import com.fenranix.app.data.campus.SchoolCampusConfigs
import com.fenranix.app.data.campus.TimetableStore
import com.fenranix.app.data.local.CourseProgressStore
import com.fenranix.app.data.model.AppData
import com.fenranix.app.data.model.Course
import com.fenranix.app.data.model.CoursePlatform
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.OnlineCourse
import com.fenranix.app.data.model.TimelinePoint
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // ── 持久化存储 ─────────────────────────────────────────────────────────

    private lateinit var courseProgressStore: CourseProgressStore
    private val timetableStore = TimetableStore(application)

    /** 根据当前作息 + 学期起始 **周一** + 课程课时，重新生成**全部**课表时间轴事件。 */
    private suspend fun regenerateClassEvents(courses: List<Course>) {
        val schoolId = _state.value.school.id
        val t = timetableStore.get(schoolId)
        // If the term start can't be parsed, return before writing, so stored class events stay as
        // they were.
        val monday = runCatching { LocalDate.parse(t.termStartMonday) }.getOrNull() ?: return
        val fmt = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        val now = LocalDateTime.now()
        val out = mutableListOf<EventItem>()
        for (c in courses) for (s in c.sessions) {
            // Start time comes from the start period's slot and end time from the end period's
            // slot. Sessions whose periods have no slot are skipped.
            val a = t.slot(s.startPeriod) ?: continue
            val b = t.slot(s.endPeriod) ?: continue
            if (s.weekday !in 1..7) continue
            val start = runCatching { java.time.LocalTime.parse(a.start) }.getOrNull() ?: continue
            val end = runCatching { java.time.LocalTime.parse(b.end) }.getOrNull() ?: continue
            for (w in s.weeks) {
                // Week 1, weekday 1 is the term Monday itself. For example, week 3, weekday 5 is
                // that Monday plus 2 weeks and 4 days, the Friday of week 3.
                val day = monday.plusWeeks((w - 1).toLong()).plusDays((s.weekday - 1).toLong())
                val st = LocalDateTime.of(day, start)
                val en = LocalDateTime.of(day, end)
                val loc = listOf(s.location, s.campus).filter { it.isNotBlank() }.joinToString(" · ")
                // The id combines course, week, weekday and start period, so each occurrence is
                // distinct. It stays unread until the class has ended.
                out += EventItem(
                    id = "class-${c.id}-w$w-d${s.weekday}-p${s.startPeriod}",
                    type = "classes",
                    title = c.name,
                    subtitle = """{"classes":"${c.id}"}""",
                    updatedAt = System.currentTimeMillis(),
                    times = listOf(TimelinePoint("上课", st.format(fmt)), TimelinePoint("下课", en.format(fmt))),
                    note = c.teacher,
                    unread = en.isAfter(now),
                    ext = """{"courseId":"${c.id}"}""",
                    subGroup = loc,
                )
            }
        }
        withContext(Dispatchers.IO) { timetableStore.setAll(dataStore, "classes", out) }
    }

    /** 解析页面抓取的原始课程 JSON，交给 CourseTableImport.buildCourses 构建课程。 */
    private fun parseScrapedCourses(json: String): List<Course> {
        // Invalid JSON or a non-array yields no courses.
        val arr = runCatching { Json.parseToJsonElement(json).jsonArray }.getOrNull() ?: return emptyList()
        val rows = arr.mapNotNull { el ->
            val o = runCatching { el.jsonObject }.getOrNull() ?: return@mapNotNull null
            fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
            fun i(k: String) = (o[k] as? JsonPrimitive)?.intOrNull ?: 0
            // Rows with neither name nor code are dropped. Missing or non-integer numbers become
            // 0.
            if (s("name").isBlank() && s("code").isBlank()) return@mapNotNull null
            CourseTableImport.ScrapedRow(
                name = s("name"), code = s("code"), teacher = s("teacher"),
                weekday = i("weekday"), startPeriod = i("startPeriod"), endPeriod = i("endPeriod"),
                location = s("location"), campus = s("campus"), weeks = s("weeks"), classId = s("classId"),
            )
        }
        return CourseTableImport.buildCourses(rows)
    }

    // ── 在线课（CoursePlatform）↔ 学校课程匹配 ─────────────────────────────

    /** 若当前学校配置了 onlineCourse，则从课表课程（有 classId 即视为在线课）派生在线课列表；
     *  否则保留现有 onlineCourses。 */
    internal fun withDerivedOnlineCourses(data: AppData): AppData {
        val school = SchoolCampusConfigs.bySchool(_state.value.school.id)
        val derived = if (school?.onlineCourse != null) {
            deriveOnlineCourses(data.courses, data.coursePlatforms)
        } else {
            data.onlineCourses
        }
        // 从存储恢复进度/继续播放点。
        val hydrated = derived.map { hydrateCourseProgress(it) }
        return data.copy(onlineCourses = hydrated)
    }

    private fun hydrateCourseProgress(oc: OnlineCourse): OnlineCourse {
        // Live or zero-length courses keep their values, since a ratio over zero duration is
        // undefined.
        if (oc.live || oc.dur <= 0) return oc
        val saved = courseProgressStore.get(oc.id)
        if (saved <= 0) return oc
        // A saved position past the end is capped. For example, saved 900 with dur 600 gives cur
        // 600 and progress 1.0.
        val cur = saved.coerceAtMost(oc.dur)
        return oc.copy(cur = cur, progress = (cur.toFloat() / oc.dur.toFloat()).coerceIn(0f, 1f))
    }

    fun coursePosition(courseId: String): Int = courseProgressStore.get(courseId)

    /** 保存播放进度 + 同步到内存 state。 */
    fun saveCoursePosition(courseId: String, sec: Int) {
        val safe = sec.coerceAtLeast(0)
        // The write runs in the background while the in-memory state updates at once, so the two
        // are not ordered.
        viewModelScope.launch(Dispatchers.IO) {
            courseProgressStore.set(courseId, safe)
        }
        _state.update { s ->
            val idx = s.data.onlineCourses.indexOfFirst { it.id == courseId }
            // A course not in the list still has its position stored, but state is left unchanged.
            if (idx < 0) return@update s
            val old = s.data.onlineCourses[idx]
            val cur = if (old.dur > 0) safe.coerceAtMost(old.dur) else safe
            // With unknown duration, the raw position is kept and progress is not touched. For
            // example, sec 300 with dur 1200 gives 0.25.
            val progress = if (old.dur > 0) (cur.toFloat() / old.dur.toFloat()).coerceIn(0f, 1f) else old.progress
            val updated = old.copy(cur = cur, progress = progress)
            s.copy(data = s.data.copy(onlineCourses = s.data.onlineCourses.toMutableList().apply { this[idx] = updated }))
        }
    }

    private fun deriveOnlineCourses(courses: List<Course>, platforms: List<CoursePlatform>): List<OnlineCourse> {
        val school = SchoolCampusConfigs.bySchool(_state.value.school.id) ?: return emptyList()
        val cfg = school.onlineCourse ?: return emptyList()
        val plat = platforms.firstOrNull { it.id == cfg.platformId }
        // This colour is used when the configured platform isn't in the list.
        val color = plat?.color ?: androidx.compose.ui.graphics.Color(0xFF3B82F6)
        // Only courses with a classId become online courses. Progress starts at zero until
        // hydrated from storage.
        return courses.filter { it.classId.isNotBlank() }.map { c ->
            OnlineCourse(
                id = c.id, platId = cfg.platformId, name = c.name, teacher = c.teacher,
                color = color, progress = 0f, chapter = "", cur = 0, dur = 0, time = "",
                live = false, classroomId = c.classId,
            )
        }
    }
}
