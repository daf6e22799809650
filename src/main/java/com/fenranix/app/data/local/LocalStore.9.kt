package com.fenranix.app.data.local

import com.fenranix.app.data.db.dao.EventDao
import com.fenranix.app.data.db.dao.NoteDao
import com.fenranix.app.data.db.entity.NoteEntity
import com.fenranix.app.data.db.entity.SyncMeta
import com.fenranix.app.data.model.Note
import com.fenranix.app.data.model.parseTodos
import com.fenranix.app.data.remote.parseHex
import com.fenranix.app.data.remote.toHex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LocalStore(
    private val noteDao: NoteDao,
    private val eventDao: EventDao,
) {
    private var currentUserId: String? = null
    /**
     * Must be assigned before toNote, noteRow or deleteNoteWithEvents run, or the access throws.
     */
    private lateinit var noteFiles: NoteFileStore

    private fun eventId(noteId: String, ordinal: Int) = "note-$noteId-$ordinal"

    // ── Notes ──
    suspend fun setNoteOrder(orderedIds: List<String>) {
        // The list position becomes "order". Ids with no row are skipped but still use up an
        // index, so [a, missing, c] gives orders 0 and 2.
        orderedIds.forEachIndexed { idx, id ->
            val e = noteDao.byId(id) ?: return@forEachIndexed
            val j = parse(e.text).toMutableMap()
            j["order"] = JsonPrimitive(idx)
            // Each reordered note gets a new timestamp and version and is marked dirty for upsert.
            noteDao.upsert(
                e.copy(
                    text = JsonObject(j).toString(),
                    sync = e.sync.copy(updatedAt = System.currentTimeMillis(), version = e.sync.version + 1, dirty = true, op = "upsert"),
                ),
            )
        }
    }

    suspend fun noteById(id: String): Note? = noteDao.byId(id)?.let(::toNote)

    private fun toNote(e: NoteEntity): Note {
        val t = parse(e.text)
        // Rows written by noteRow always carry "link", so their body is read from the file store
        // and never from the text object.
        val body = if (t["link"] != null) noteFiles.read(e.id) else t.str("body")
        val todos = parseTodos(body)
        // Tags come from the JSON array column; older rows keep a single "tag" in the text object.
        val tags = (runCatching { Json.parseToJsonElement(e.tags ?: "[]") }.getOrNull() as? JsonArray)
            ?.mapNotNull { it.jsonPrimitive.contentOrNull }
            ?: listOfNotNull(t.str("tag").takeIf { it.isNotBlank() })
        return Note(
            id = e.id,
            kind = t.str("kind", "note"),
            title = e.title,
            body = body,
            todo = todos.map { it.text },
            todone = todos.map { it.done },
            tags = tags,
            courseId = t.str("courseId"),
            order = int(t, "order"),
            time = parse(e.timeCreated).str("display"),
            color = parseHex(t.str("color", "#5B5BF0")),
            pinned = bool(t, "pinned"),
        )
    }

    /**
     * When not dirty, op stays null.
     */
    private fun noteRow(m: Note, eventIds: List<String>, dirty: Boolean = false): NoteEntity = NoteEntity(
        id = m.id,
        title = m.title,
        timeStart = obj("display" to m.time),
        timeCreated = obj("display" to m.time),
        timeEventIds = JsonArray(eventIds.map { JsonPrimitive(it) }).toString(),
        text = buildJsonObject {
            put("format", "markdown")
            put("link", noteFiles.relPath(m.id))
            put("kind", m.kind)
            put("color", m.color.toHex())
            put("pinned", m.pinned)
            put("courseId", m.courseId)
            put("order", m.order)
        }.toString(),
        tags = JsonArray(m.tags.map { JsonPrimitive(it) }).toString(),
        ownerUid = currentUserId,
        sync = SyncMeta(dirty = dirty, op = if (dirty) "upsert" else null),
    )

    suspend fun deleteNoteWithEvents(id: String) {
        noteFiles.delete(id)
        noteDao.byId(id)?.let { noteDao.delete(it) }
        // Relies on the eventId format above; the trailing dash keeps note "1" from matching
        // events of note "12".
        eventDao.allOnce().filter { it.eventId.startsWith("note-$id-") }.forEach { eventDao.delete(it) }
    }

}
