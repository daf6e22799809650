package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.ai.EventAction
import com.fenranix.app.ai.EventSkill
import com.fenranix.app.data.campus.Timetable
import com.fenranix.app.data.campus.TimetableStore
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.TimelinePoint
import com.fenranix.app.data.sync.SyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(AppState())

    private val graph = AppGraph(application)
    private val localStore: LocalStore = graph.localStore
    private val timetableStore: TimetableStore = graph.timetableStore
    private val syncManager: SyncManager = graph.syncManager

    /** 删除本地事件。立即本地删除，再后台尽力同步。 */
    fun deleteEvent(id: String) {
        // The in-memory list changes first so the UI drops the event at once. Storage and sync
        // follow in the background.
        _state.update {
            it.copy(data = it.data.copy(events = it.data.events.filterNot { e -> e.id == id }))
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Each step has its own runCatching, so failures are dropped silently. Sync is still
            // attempted after a failed delete.
            runCatching { localStore.deleteEvent(id) }
            runCatching { syncManager.syncDirtyEvents() }
        }
    }

    /**
     * 应用 AI 助手返回的 [EventAction]（创建 / 删除事件）。
     * 写入本地并刷新列表，返回面向用户的执行结果说明。
     */
    fun applyAiEventAction(action: EventAction): String {
        return when (action) {
            is EventAction.Create -> {
                // A blank time gives an empty timeline rather than a point with no value.
                val timeline = if (action.time.isNotBlank())
                    listOf(TimelinePoint("时间", action.time)) else emptyList()
                addEvent(
                    title = action.title,
                    eventType = action.eventType,
                    timeline = timeline,
                    memo = action.memo,
                    location = action.location,
                    teacher = action.teacher,
                    seat = action.seat,
                )
                showToast("已创建事件 · ${action.title}", "check")
                "已创建事件「${action.title}」" +
                    if (action.time.isNotBlank()) " · ${action.time}" else ""
            }
            is EventAction.Delete -> {
                // The match is made against the events held in state, not against storage.
                val target = EventSkill.resolveDelete(action, _state.value.data.events)
                if (target == null) {
                    showToast("未找到要删除的事件", "globe")
                    "未找到匹配的事件，未执行删除。"
                } else {
                    deleteEvent(target.id)
                    showToast("已删除事件 · ${target.title}", "check")
                    "已删除事件「${target.title}」"
                }
            }
        }
    }

    private fun upsertEventLocal(event: EventItem, prepend: Boolean) {
        _state.update { st ->
            val events = if (prepend) {
                // Any entry with the same id is removed first, so the event appears once, at the
                // head.
                listOf(event) + st.data.events.filterNot { it.id == event.id }
            } else {
                // Only replaces an existing entry. An id not already in the list leaves the
                // in-memory list unchanged, but the event is still written to storage below.
                st.data.events.map { if (it.id == event.id) event else it }
            }
            st.copy(data = st.data.copy(events = events))
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localStore.upsertEvent(event) }
            runCatching { syncManager.syncDirtyEvents() }
        }
    }

    /** 先清理过期事件，再立即从 LocalStore 重读事件。 */
    suspend fun reloadEventsNow() {
        val fresh = withContext(Dispatchers.IO) {
            // Sweeping before reading keeps expired events out of the list that replaces state.
            localStore.sweepExpiredEvents()
            localStore.events()
        }
        _state.update { it.copy(data = it.data.copy(events = fresh)) }
    }

    // ================== Timetable（课表） ==================

    /** 课表 Flow。 */
    fun timetable(schoolId: String): Flow<Timetable> = timetableStore.flow(schoolId)

    /** 保存整张课表，同时按课表重新生成「上课」事件。 */
    fun saveTimetable(t: Timetable) {
        viewModelScope.launch {
            timetableStore.set(t)
            // Runs only after set returns, so class events are rebuilt after the new timetable is
            // stored.
            val courses = withContext(Dispatchers.IO) { loadTimetableClassEvents(this@AppViewModel) }
            regenerateClassEvents(courses)
        }
    }

}
