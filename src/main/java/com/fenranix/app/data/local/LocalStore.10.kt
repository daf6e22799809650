package com.fenranix.app.data.local

import com.fenranix.app.data.db.dao.EventDao
import com.fenranix.app.data.db.entity.EventEntity
import com.fenranix.app.data.db.entity.SyncMeta
import com.fenranix.app.data.model.Attachment
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.TimelinePoint
import com.fenranix.app.data.remote.EventDto
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// This file shows part of the class LocalStore. It covers storing and reading back
// events and server notices in the local database. Members used here but declared
// elsewhere in the class:
//   private fun channelKindRef(channelText: String): Pair<String, String>
//   private fun parse(s: String): JsonObject
//   private fun JsonObject.str(key: String, fallback: String = …): String
//   private fun JsonObject.int(key: String, fallback: Int = …): Int
class LocalStore(private val eventDao: EventDao) {

    /**
     * Written as deviceId on events stored by upsertEvent and upsertClassEvents. It stays null
     * until set.
     */
    private var currentUserId: String? = null

    /* ---------- 事件 ---------- */

    suspend fun upsertEvent(m: EventItem, markDirty: Boolean) {
        // The old row supplies createdAt, version and lastSyncedAt, so an edit keeps its creation
        // time and bumps the version, e.g. stored version 3 becomes 4, and no row gives 1.
        val old = eventDao.byId(m.id)
        val now = System.currentTimeMillis()
        eventDao.upsert(
            EventEntity(
                eventId = m.id,
                channel = m.channel,
                capturedAt = m.capturedAt,
                title = m.title,
                eventType = m.eventType,
                timeline = JsonObject(m.timeline.associate { it.name to JsonPrimitive(it.time) }).toString(),
                original = m.original,
                active = m.active,
                appendix = buildJsonObject {
                    if (m.location.isNotBlank()) put("location", m.location)
                    if (m.teacher.isNotBlank()) put("teacher", m.teacher)
                    // These appendix keys must match the ones toEvent reads back. Blank fields are
                    // left out rather than stored empty.
                    if (m.seat.isNotBlank()) put("座位号", m.seat)
                    if (m.attachments.isNotEmpty()) {
                        // Attachments are keyed by name, so with duplicate names only the last one
                        // is stored.
                        put("附件", JsonObject(m.attachments.associate { att ->
                            att.name to buildJsonObject {
                                put("url", att.url)
                                put("mime", att.mime)
                                put("size", att.sizeBytes)
                            }
                        }))
                    }
                    if (m.memo.isNotBlank()) put("备注", m.memo)
                }.toString(),
                deviceId = currentUserId,
                sync = SyncMeta(
                    createdAt = old?.sync?.createdAt ?: now,
                    updatedAt = now,
                    version = (old?.sync?.version ?: 0L) + 1,
                    dirty = markDirty,
                    pendingOp = if (markDirty) "upsert" else null,
                    lastSyncedAt = old?.sync?.lastSyncedAt,
                ),
            ),
        )
    }

    /**
     * Each row gets a fresh SyncMeta with version 1, createdAt now and no lastSyncedAt, and its
     * appendix holds only location and teacher.
     */
    suspend fun upsertClassEvents(items: List<EventItem>) {
        val now = System.currentTimeMillis()
        eventDao.upsertAll(
            items.map { m ->
                EventEntity(
                    eventId = m.id,
                    channel = m.channel,
                    capturedAt = m.capturedAt,
                    title = m.title,
                    eventType = m.eventType,
                    timeline = JsonObject(m.timeline.associate { it.name to JsonPrimitive(it.time) }).toString(),
                    original = m.original,
                    active = m.active,
                    appendix = buildJsonObject {
                        if (m.location.isNotBlank()) put("location", m.location)
                        if (m.teacher.isNotBlank()) put("teacher", m.teacher)
                    }.toString(),
                    deviceId = currentUserId,
                    sync = SyncMeta(createdAt = now, updatedAt = now, version = 1, dirty = false, pendingOp = null),
                )
            },
        )
    }

    private fun toEvent(e: EventEntity): EventItem {
        // Timeline entries whose value is not a primitive, or is JSON null, are dropped. Duplicate
        // point names were already collapsed to the last one on write.
        val timeline = parse(e.timeline).mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { TimelinePoint(k, it) } }
        val appendix = parse(e.appendix)
        // An attachment may be an object with url, mime and size, or a bare string taken as its
        // url. An object with a blank url is dropped, and a missing size reads as 0.
        val attachments = (appendix["附件"] as? JsonObject)?.mapNotNull { (k, v) ->
            when (v) {
                is JsonObject -> Attachment(
                    name = k,
                    url = (v["url"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                    mime = (v["mime"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                    sizeBytes = (v["size"] as? JsonPrimitive)?.longOrNull ?: 0L,
                ).takeIf { it.url.isNotBlank() }
                is JsonPrimitive -> v.contentOrNull?.let { url -> Attachment(k, url) }
                else -> null
            }
        }.orEmpty()
        val (kind, bookId) = channelKindRef(e.channel)
        val orig = parse(e.original)
        // For notes channels the book id comes from noteId in the original JSON, not from the
        // channel reference.
        val finalBookId = if (kind == "notes") orig.str("noteId") else bookId
        return EventItem(
            id = e.eventId,
            eventType = e.eventType,
            title = e.title,
            channel = e.channel,
            capturedAt = e.capturedAt,
            timeline = timeline,
            attachments = attachments,
            memo = appendix.str("备注"),
            location = appendix.str("location"),
            teacher = appendix.str("teacher"),
            seat = appendix.str("座位号"),
            active = e.active,
            original = e.original,
            channelKind = kind,
            bookId = finalBookId,
            review = orig.str("review"),
            keywords = orig.str("keywords"),
            importance = orig.int("importance"),
        )
    }

    /** 把服务器下发的公告快照合并进 room，已不在快照里的本地公告剔除。 */
    suspend fun cacheServerNotices(list: List<EventDto>) {
        // An empty snapshot returns here before the pruning step below, so an empty list never
        // removes local notices.
        if (list.isEmpty()) return
        val now = System.currentTimeMillis()
        val seen = list.map { it.eventId }.toSet()
        // Server rows are stored clean with lastSyncedAt set to now; a dto flagged deleted is kept
        // as a row with deleted set rather than removed.
        list.forEach { dto ->
            val old = eventDao.byId(dto.eventId)
            eventDao.upsert(
                EventEntity(
                    eventId = dto.eventId,
                    channel = dto.channel,
                    capturedAt = dto.capturedAt,
                    title = dto.title,
                    eventType = dto.eventType,
                    timeline = dto.timeline,
                    original = dto.original,
                    active = dto.active,
                    appendix = dto.appendix,
                    sync = SyncMeta(
                        createdAt = old?.sync?.createdAt ?: now,
                        updatedAt = now,
                        version = (old?.sync?.version ?: 0L) + 1,
                        deleted = dto.deleted,
                        dirty = false,
                        pendingOp = null,
                        lastSyncedAt = now,
                    ),
                ),
            )
        }
        // 服务器视角里它本该消失的旧公告，本地也清理掉
        eventDao.allOnce()
            .filter { it.eventId.startsWith("notice-") && it.eventId !in seen }
            .forEach { eventDao.delete(it) }
    }

    /** 按 ID 前缀批量删除事件。 */
    suspend fun deleteEventsByPrefix(prefix: String) {
        eventDao.deleteByPrefix(prefix)
    }

}
