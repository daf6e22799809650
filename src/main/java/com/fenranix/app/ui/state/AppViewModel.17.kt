package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.model.Attachment
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.Note
import com.fenranix.app.data.model.eventTypeLabel
import com.fenranix.app.data.model.parseTodos
import com.fenranix.app.data.model.toggleTodo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application, private val localStore: LocalStore) : AndroidViewModel(application) {

    fun addNote(title: String, body: String, tags: List<String> = emptyList(), courseId: String = "", kind: String = "note") {
        val colors = listOf(0xFFF0922EL, 0xFF5B5BF0L, 0xFF10C08AL, 0xFF2BA6E0L, 0xFFB257F0L)
        val id = "note-${java.util.UUID.randomUUID()}"
        val note = Note(
            id = id,
            kind = if (parseTodos(body).isNotEmpty()) "todo" else kind,
            title = title.ifBlank { "未命名笔记" },
            body = body,
            tags = tags,
            courseId = courseId,
            order = _state.value.data.notes.size,
            relativeTime = "刚刚",
            color = androidx.compose.ui.graphics.Color(colors.random()),
        )
        saveNote(note)
    }

    fun duplicateNote(noteId: String) {
        val src = _state.value.data.notes.find { it.id == noteId } ?: return
        saveNote(src.copy(
            id = "note-${java.util.UUID.randomUUID()}",
            title = src.title + " 副本",
            order = _state.value.data.notes.size,
            relativeTime = "刚刚",
        ))
    }

    fun reorderNotes(orderedIds: List<String>) {
        _state.update { s: AppState ->
            val byId = s.data.notes.associateBy { it.id }
            val reordered = orderedIds.mapIndexedNotNull { i, id ->
                byId[id]?.copy(order = i)
            }
            // Notes whose ids are not in orderedIds keep their old order values and are placed
            // after the reordered ones. Ids with no matching note are dropped.
            val remaining = s.data.notes.filter { it.id !in orderedIds.toSet() }
            s.copy(data = s.data.copy(notes = reordered + remaining))
        }
        // 持久化当前显示顺序
        viewModelScope.launch(Dispatchers.IO) {
            // A failed save is ignored, so the new order may exist only in memory until the next
            // save.
            runCatching { localStore.setNoteOrder(orderedIds) }
        }
    }

    fun toggleNoteTodo(noteId: String, ordinal: Int) {
        val note = _state.value.data.notes.find { it.id == noteId } ?: return
        val toggled = note.copy(body = toggleTodo(note.body, ordinal))
        saveNote(toggled)
    }

    fun deleteNote(noteId: String) {
        // The note is looked up before it is removed from state so the remote delete still
        // receives it. It is null when the id is unknown.
        val note = _state.value.data.notes.find { it.id == noteId }
        _state.update { s: AppState ->
            s.copy(data = s.data.copy(notes = s.data.notes.filter { it.id != noteId }))
        }
        viewModelScope.launch(Dispatchers.IO) { deleteNoteRemote(note, this@AppViewModel, noteId) }
    }

    /** 手动上传单条笔记到云端。 */
    fun uploadNote(noteId: String) {
        viewModelScope.launch {
            // The upload runs on IO, but the toast runs back in viewModelScope. A failure with no
            // message shows "未连接".
            runCatching { withContext(Dispatchers.IO) { uploadNoteToCloud(this@AppViewModel, noteId) } }
                .onSuccess { showToast("已上传到云端", "check") }
                .onFailure { e -> showToast("上传失败：${e.message ?: "未连接"}", "globe") }
        }
    }

    /** 手动同步事件到云端。 */
    fun syncNow() {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { syncEventsToCloud(this@AppViewModel) } }
                .onSuccess { showToast("已同步事件到云端", "sync") }
                .onFailure { e -> showToast("同步失败：${e.message ?: "未连接"}", "globe") }
        }
    }

    fun addEvent(
        title: String,
        eventType: String,
        timeline: List<com.fenranix.app.data.model.TimelinePoint>,
        attachments: List<Attachment> = emptyList(),
        memo: String = "",
        location: String = "",
        teacher: String = "",
        seat: String = "",
    ) {
        // Events created with no signed-in user are tagged "me".
        val userId = _state.value.user?.id ?: "me"
        // Timeline entries with a blank name or time are removed first, so the status is computed
        // from the same list that is stored.
        val cleanTimeline = timeline.filter { it.name.isNotBlank() && it.time.isNotBlank() }
        val event = EventItem(
            id = "evt-${java.util.UUID.randomUUID()}",
            eventType = eventType.ifBlank { "memo" },
            title = title.ifBlank { eventTypeLabel(eventType) },
            memo = """{"memo":"$userId"}""",
            now = System.currentTimeMillis(),
            timeline = cleanTimeline,
            attachments = attachments.filter { it.name.isNotBlank() && it.url.isNotBlank() },
            eventMemo = memo.trim(),
            location = location.trim(),
            teacher = teacher.trim(),
            seat = seat.trim(),
            // 状态由时间线推导。
            status = computeActive(cleanTimeline),
            dayRule = """{"source":"manual"}""",
        )
        upsertEventLocal(event, true)
    }

    fun duplicateEvent(id: String) {
        val source = _state.value.data.events.find { it.id == id } ?: return
        // The status is recomputed from the copied timeline instead of being copied from the
        // source event.
        upsertEventLocal(source.copy(
            id = "evt-${java.util.UUID.randomUUID()}",
            title = source.title + " 副本",
            now = System.currentTimeMillis(),
            status = computeActive(source.timeline),
        ), true)
    }

}
