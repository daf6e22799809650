/*
 * Pushes locally dirty events and individual notes to a remote API, reading the server snapshot
 * fresh on every call. Event sync splits dirty rows into deletions and upserts and sends each
 * batch. Only after the API call returns does it mark upserts synced or physically delete the
 * removed rows. Auto-sync repeats the event pass on the IO dispatcher and swallows failures.
 */
package com.fenranix.app.data.sync

import android.content.Context

import com.fenranix.app.data.db.FenranixDatabase
import com.fenranix.app.data.db.dao.EventDao
import com.fenranix.app.data.db.dao.NoteDao
import com.fenranix.app.data.db.entity.EventEntity
import com.fenranix.app.data.db.entity.NoteEntity
import com.fenranix.app.data.remote.EventDto
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.NoteSyncDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SyncManager(
    context: Context,
    private val api: FenranixApi,
    /** 返回当前可用的服务器(baseUrl + 是否启用) */
    private val serverConfig: () -> ServerSnapshot
) {

    data class ServerSnapshot(val baseUrl: String, val enabled: Boolean)

    private val db = FenranixDatabase.get(context)
    private val eventDao = db.eventDao()
    private val noteDao = db.noteDao()

    /** 把所有 dirty 的事件推到服务器。成功 → markSynced；失败 → 抛错由调用方处理 */
    suspend fun syncDirtyEvents() {
        val cfg = serverConfig()
        /**
         * When the server is disabled the rows stay dirty, so a later pass picks them up.
         */
        if (!cfg.enabled) return
        val dirty = eventDao.dirty()
        if (dirty.isEmpty()) return

        val toDelete = dirty.filter { it.sync.pendingOp == "delete" || it.sync.deleted }
        /**
         * This is the exact complement of the filter above, so each dirty row lands in exactly one
         * list.
         */
        val toUpsert = dirty.filterNot { it.sync.pendingOp == "delete" || it.sync.deleted }
        /**
         * One timestamp is shared by every row marked in this pass.
         */
        val now = System.currentTimeMillis()

        if (toUpsert.isNotEmpty()) {
            val dtos = toUpsert.map { it.toDto() }
            api.upsertEvents(cfg.baseUrl, dtos)
            // If upsertEvents throws, no row is marked and the whole batch is retried later.
            toUpsert.forEach { eventDao.markSynced(it.eventId, now) }
        }
        if (toDelete.isNotEmpty()) {
            // If this throws, upserts already marked stay synced and deleted rows remain stored
            // locally.
            api.deleteEvents(cfg.baseUrl, toDelete.map { it.eventId })
            // 服务器删除后，本地记录物理删除
            toDelete.forEach { eventDao.delete(it) }
        }
    }

    /** 立即执行一次同步，异常交由调用方处理。 */
    suspend fun syncNow() {
        syncDirtyEvents()
    }

    /** 把单条笔记推到服务器。 */
    suspend fun uploadNote(noteId: String) {
        val cfg = serverConfig()
        // Unlike event sync, a disabled server here throws instead of returning.
        if (!cfg.enabled) throw IllegalStateException("未连接服务器，无法上传笔记")
        val note = noteDao.byId(noteId) ?: return
        api.upsertNotes(cfg.baseUrl, listOf(note.toDto()))
        noteDao.markSynced(note.id, System.currentTimeMillis())
    }

    /** 启动后台定期同步协程(idle interval ms)。失败时静默，下一轮再试。 */
    fun startAutoSync(scope: CoroutineScope, intervalMs: Long = 90_000L) {
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                // The delay comes first, so the first sync runs one full interval after start.
                delay(intervalMs)
                runCatching { syncDirtyEvents() }
            }
        }
    }

    private fun EventEntity.toDto() = EventDto(
        eventId = eventId, channel = channel, capturedAt = capturedAt,
        title = title, eventType = eventType, timeline = timeline,
        original = original, active = active, appendix = appendix,
        deleted = sync.deleted, ownerId = ownerId
    )

    private fun NoteEntity.toDto() = NoteSyncDto(
        id = id, title = title, timeCreated = timeCreated, timeModified = timeModified,
        event = event ?: "[]", text = text, tags = tags ?: "[]",
        deleted = sync.deleted, ownerId = ownerId
    )
}
