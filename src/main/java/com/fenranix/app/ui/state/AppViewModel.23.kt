package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.ExamStore
import com.fenranix.app.data.local.GradeStore
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.model.Exam
import com.fenranix.app.data.model.Grade
import com.fenranix.app.data.model.TimelinePoint
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private var gradeStore: GradeStore? = null
    private var examStore: ExamStore? = null
    private val localStore: LocalStore

    private suspend fun applyScrapedGrades(items: List<Grade>) {
        // A null store skips saving, but the in-memory state and toast still update.
        withContext(Dispatchers.IO) { gradeStore?.save(items) }
        _state.update { it.copy(gradeData = items) }
        showToast("成绩已同步 · ${items.size} 门课", "check")
    }

    private suspend fun applyScrapedExams(items: List<Exam>) {
        withContext(Dispatchers.IO) { examStore?.save(items) }
        _state.update { it.copy(examData = items) }
        regenerateExamEvents(items)
        showToast("考试安排已同步 · ${items.size} 场", "check")
    }

    /**
     * 把考试写入 events 表：
     *   1. 删上一次刷新产生的所有 id 以 `exam-self-` 开头的事件
     *   2. 给每场考试生成一条 `kind=exam, id="exam-self-<hash(course|date|time)>"`
     *      的 EventItem，带开考/结束时间点、地点/座位与监考老师
     */
    private suspend fun regenerateExamEvents(items: List<Exam>) {
        // One instant is shared, so every isUpcoming check uses the same time.
        val now = LocalDateTime.now()
        val fmt = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        val events = items.mapNotNull { exam ->
            val d = runCatching { java.time.LocalDate.parse(exam.date) }.getOrNull() ?: return@mapNotNull null
            // time 字段形如 "8:30-10:30"，拆成起止两个钟点
            val ts = Regex("(\\d{1,2}:\\d{2})").findAll(exam.time).map { it.value }.toList()
            // No parseable start falls back to 08:00; no end becomes start plus two hours, e.g.
            // 14:00 gives 16:00.
            val startH = ts.getOrNull(0)?.let { runCatching { java.time.LocalTime.parse(it) }.getOrNull() } ?: java.time.LocalTime.of(8, 0)
            val endH = ts.getOrNull(1)?.let { runCatching { java.time.LocalTime.parse(it) }.getOrNull() } ?: startH.plusHours(2)
            val startDt = d.atTime(startH)
            val endDt = d.atTime(endH)
            // A blank seat is omitted: "A101" with seat "12" gives "A101 · 座位12".
            val place = listOf(exam.location, exam.seat.takeIf { it.isNotBlank() }?.let { "座位$it" })
                .filterNotNull()
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            com.fenranix.app.data.model.EventItem(
                id = "exam-self-" + (exam.course + "|" + exam.date + "|" + exam.time).hashCode().toUInt().toString(16),
                kind = "exam",
                title = exam.course,
                subtitle = "{}",
                updatedAt = System.currentTimeMillis(),
                timeline = listOf(
                    TimelinePoint("开考", startDt.format(fmt)),
                    TimelinePoint("结束", endDt.format(fmt)),
                ),
                place = place,
                teacher = exam.teacher,
                isUpcoming = endDt.isAfter(now),
                meta = """{"source":"exam-self"}""",
            )
        }
        withContext(Dispatchers.IO) {
            // 只清扫自己写过的事件（id 以 exam-self- 开头）
            localStore.deleteEventsByPrefix("exam-self-")
            localStore.upsertClassEvents(events)
        }
    }

    /** 在 viewModelScope 中重新加载事件。 */
    fun refreshEvents() {
        viewModelScope.launch { reloadEventsNow() }
    }
}
