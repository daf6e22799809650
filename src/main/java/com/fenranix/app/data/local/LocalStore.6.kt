package com.fenranix.app.data.local

import com.fenranix.app.data.db.dao.LibraryDao
import com.fenranix.app.data.db.dao.MessageDao
import com.fenranix.app.data.db.entity.CampusWallEntity
import com.fenranix.app.data.db.entity.MessageEntity
import com.fenranix.app.data.db.entity.SyncMeta
import com.fenranix.app.data.model.Attachment
import com.fenranix.app.data.model.ChatMessage
import com.fenranix.app.data.model.Library
import com.fenranix.app.data.model.MarketChatSession
import com.fenranix.app.data.model.WallComment
import com.fenranix.app.data.model.WallPost
import com.fenranix.app.data.remote.parseHex
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class LocalStore(
    private val messageDao: MessageDao,
    private val libraryDao: LibraryDao,
) {

    private fun toWallPost(e: CampusWallEntity): WallPost {
        val a = parse(e.author); val c = parse(e.content); val st = parse(e.stats)
        // Unparsable or non-array images JSON gives an empty list instead of failing the whole
        // post.
        val imgs = runCatching { Json.parseToJsonElement(e.images) as? JsonArray }.getOrNull()
            ?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        val cmts = runCatching { Json.parseToJsonElement(e.comments) as? JsonArray }.getOrNull()
            ?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // A missing colorHex falls back to "#888888" and a missing createdAt to 0.
                WallComment(o.str("id"), o.str("name"), parseHex(o.str("colorHex", "#888888")),
                    o.str("content"), o["createdAt"]?.jsonPrimitive?.longOrNull ?: 0L, o.str("avatar"))
            } ?: emptyList()
        val atts = (c["attachments"] as? JsonArray)?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            Attachment(o.str("name"), o.str("url"), o.str("mime"), o["size"]?.jsonPrimitive?.longOrNull ?: 0L)
        } ?: emptyList()
        return WallPost(e.id, a.str("name"), a.str("college"), parseHex(a.str("colorHex", "#888888")),
            c.str("text"), imgs, atts, e.topic ?: "", st.int("like"), st.bool("liked"), cmts, e.createdAtMs,
            a.str("avatar"), a.str("id"), a.bool("realName"), a.bool("schoolVerified"))
    }

    // ===== Message =====
    fun observeThread(threadId: String): Flow<List<ChatMessage>> =
        messageDao.observeThreadAsc(threadId).map { rows -> rows.map { toChatMessage(it) } }
    suspend fun messages(threadId: String): List<ChatMessage> =
        messageDao.threadOnce(threadId).map { toChatMessage(it) }

    fun observeItemSessions(itemId: String): Flow<List<MarketChatSession>> {
        // The trailing dash keeps item "12" from matching threads of item "123".
        val prefix = "mkt-$itemId-"
        return messageDao.observeByThreadPrefix(prefix).map { rows ->
            rows.groupBy { it.threadId }.map { (tid, list) ->
                val sorted = list.sortedBy { it.sentAt ?: 0L }
                val last = toChatMessage(sorted.last())
                val msgs = sorted.map { toChatMessage(it) }
                // A null threadId becomes one session with empty id and key. The key is the thread
                // id minus the item prefix.
                MarketChatSession(tid ?: "", tid?.removePrefix(prefix) ?: "", itemId, last.senderId, last.senderName, last.content, last.sentAt, msgs)
            }.sortedByDescending { it.updatedAt }
        }
    }

    /** 见到即落库。 */
    suspend fun upsertMessage(m: ChatMessage) {
        // Reads the current row first so messageRow can carry its createdAt and version forward.
        // This write is marked dirty.
        val cur = messageDao.byId(m.id)
        messageDao.upsert(messageRow(m, dirty = true, existing = cur))
    }
    suspend fun saveMessage(m: ChatMessage) {
        // Same as upsertMessage, but stored with dirty false and no pendingOp.
        val cur = messageDao.byId(m.id)
        messageDao.upsert(messageRow(m, dirty = false, existing = cur))
    }

    /**
     * Keeps createdAt and lastSyncedAt from any existing row and bumps version by one per write,
     * so a row at version 3 is stored as 4. pendingOp is "upsert" only when dirty.
     */
    private fun messageRow(m: ChatMessage, dirty: Boolean, existing: MessageEntity?): MessageEntity {
        val now = System.currentTimeMillis()
        return MessageEntity(id = m.id, threadId = m.threadId,
            participants = kotlinx.serialization.json.JsonArray(participantsOf(m).map { JsonPrimitive(it) }).toString(),
            content = buildJsonObject { put("text", m.content); put("senderId", m.senderId); put("senderName", m.senderName) }.toString(),
            sentAt = m.sentAt,
            sync = SyncMeta(createdAt = existing?.sync?.createdAt ?: now, updatedAt = now,
                version = (existing?.sync?.version ?: 0L) + 1, dirty = dirty,
                pendingOp = if (dirty) "upsert" else null, lastSyncedAt = existing?.sync?.lastSyncedAt))
    }

    private fun participantsOf(m: ChatMessage): List<String> =
        listOf(m.senderId)

    private fun toChatMessage(e: MessageEntity): ChatMessage {
        val c = parse(e.content)
        // A null threadId maps to "" and a null sentAt to 0.
        return ChatMessage(e.id, e.threadId ?: "", c.str("senderId"), c.str("senderName"), c.str("text"), e.sentAt ?: 0L)
    }

    // ===== Library =====
    suspend fun library(schoolId: String): Library? = libraryDao.byId(schoolId)?.let { toLibrary(it) }
    suspend fun libraries(): List<Library> = libraryDao.allOnce().map { toLibrary(it) }

}
