package com.fenranix.app.data.local

import com.fenranix.app.data.db.dao.ClassTableDao
import com.fenranix.app.data.db.dao.CloudFilesDao
import com.fenranix.app.data.db.dao.CourseDao
import com.fenranix.app.data.db.dao.EventDao
import com.fenranix.app.data.db.dao.NoteDao
import com.fenranix.app.data.db.entity.ClassTableEntity
import com.fenranix.app.data.db.entity.CloudFilesEntity
import com.fenranix.app.data.db.entity.CourseEntity
import com.fenranix.app.data.db.entity.EventEntity
import com.fenranix.app.data.db.entity.SyncMeta
import com.fenranix.app.data.model.Course
import com.fenranix.app.data.model.FileItem
import com.fenranix.app.data.model.FileKind
import com.fenranix.app.data.model.Note
import com.fenranix.app.data.model.decodeCourseSessions
import com.fenranix.app.data.model.encodeCourseSessions
import com.fenranix.app.data.model.parseTodos
import com.fenranix.app.data.remote.parseHex
import com.fenranix.app.data.remote.toHex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class LocalStore(
    private val noteDao: NoteDao,
    private val eventDao: EventDao,
    private val courseDao: CourseDao,
    private val classTableDao: ClassTableDao,
    private val cloudFilesDao: CloudFilesDao,
) {

    /**
     * Must be assigned before any note is saved; otherwise access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var noteFiles: NoteFileStore

    private var currentUserId: String? = null

    // ---------- FileItem ----------
    private suspend fun saveFile(m: FileItem) {
        cloudFilesDao.upsert(
            CloudFilesEntity(
                id = m.id,
                fileName = obj("text" to m.name, "uiId" to m.id),
                fileType = obj(
                    "kind" to fileKindTag(m.kind),
                    "mime" to m.mime,
                    "size" to m.sizeBytes,
                    "colorHex" to m.color.toHex(),
                    "meta" to m.meta,
                ),
                fileLinks = obj("url" to m.url),
                owner = obj("parent" to m.parentId),
                sync = SyncMeta(dirty = false, op = null),
            ),
        )
    }

    private fun CloudFilesEntity.toFile(): FileItem {
        val name = parse(fileName)
        val type = parse(fileType)
        val links = parse(fileLinks)
        val own = parse(owner)
        return FileItem(
            id = this.id,
            kind = fileKindOf(type.str("kind", "doc")),
            name = name.str("text"),
            meta = type.str("meta"),
            color = parseHex(type.str("colorHex", "#5B5BF0")),
            parentId = own.str("parent"),
            url = links.str("url"),
            sizeBytes = type.long("size"),
            mime = type.str("mime"),
            createdAt = null,
        )
    }

    private fun fileKindTag(k: FileKind): String = when (k) {
        FileKind.FOLDER -> "folder"
        FileKind.PDF -> "pdf"
        FileKind.IMAGE -> "image"
        FileKind.DOC -> "doc"
    }

    /**
     * Any unknown or missing tag falls back to DOC; the known tags mirror fileKindTag so kinds
     * round-trip.
     */
    private fun fileKindOf(s: String): FileKind = when (s) {
        "folder" -> FileKind.FOLDER
        "pdf" -> FileKind.PDF
        "image" -> FileKind.IMAGE
        else -> FileKind.DOC
    }

    // ---------- Course ----------
    private suspend fun saveCourse(m: Course) {
        // The name and teacher columns are left empty; the real values live in the schedule JSON,
        // and toCourse reads them only from there.
        courseDao.upsert(
            CourseEntity(
                id = m.id,
                name = "",
                teacher = "",
                credits = m.credits,
                schedule = buildJsonObject {
                    put("name", m.name)
                    put("teacher", m.teacher)
                    put("time", m.schedule)
                    put("code", m.code)
                    put("classId", m.classId)
                    // encodeCourseSessions returns text, so it is parsed back first; this nests
                    // sessions as a real JSON array and not as an escaped string, which toCourse
                    // relies on.
                    put("sessions", Json.parseToJsonElement(encodeCourseSessions(m.sessions)))
                }.toString(),
                userId = currentUserId,
            ),
        )
    }

    private fun CourseEntity.toCourse(): Course {
        val s = parse(schedule)
        // Only a JSON array is accepted here; a missing or otherwise-typed "sessions" value yields
        // an empty session list.
        val sessionsJson = s["sessions"]?.let { el ->
            if (el is JsonArray) el.toString() else null
        }
        return Course(
            id = id,
            name = s.str("name"),
            teacher = s.str("teacher"),
            credits = credits,
            schedule = s.str("time"),
            code = s.str("code"),
            sessions = sessionsJson?.let { decodeCourseSessions(it) } ?: emptyList(),
            classId = s.str("classId"),
        )
    }

    /** Replaces the cached courses and, for a non-blank user, records their ids in the class table. */
    suspend fun cacheScrapedCourses(userId: String, courses: List<Course>) {
        courseDao.clearByOwner(currentUserId)
        for (course in courses) {
            saveCourse(course)
        }
        if (userId.isNotBlank()) {
            // The class table holds the course ids as a JSON array, in the order they were given.
            classTableDao.upsert(
                ClassTableEntity(
                    userId,
                    JsonArray(courses.map { JsonPrimitive(it.id) }).toString(),
                    SyncMeta(dirty = true, op = "upsert"),
                ),
            )
        }
    }

    // ---------- Note ----------
    private suspend fun saveNote(m: Note) {
        noteFiles.write(m.id, m.body)
        val todoIds = parseTodos(m.body).map { eventId(m.id, it.ordinal) }
        noteDao.upsert(noteRow(m, todoIds))
    }

    /**
     * Writes the note body, then upserts one todo event per parsed checkbox
     * and the note row. Todo events whose checkbox is no longer in the body
     * are tombstoned, not deleted. Returns the ids of the tombstoned events.
     */
    suspend fun upsertNoteWithEvents(m: Note): List<String> {
        noteFiles.write(m.id, m.body)
        val todos = parseTodos(m.body)
        val now = System.currentTimeMillis()
        val liveIds = todos.map { eventId(m.id, it.ordinal) }
        for (t in todos) {
            val id = eventId(m.id, t.ordinal)
            // The prior row keeps capturedAt, createdAt and lastSyncedAt stable across re-saves,
            // and its version is bumped by one (a new event starts at 1).
            val prior = eventDao.byId(id)
            eventDao.upsert(
                EventEntity(
                    id,
                    "notes",
                    prior?.capturedAt ?: now,
                    t.text.ifBlank { m.title },
                    "todo",
                    if (t.time.isBlank()) "{}" else buildJsonObject { put(t.text.ifBlank { "at" }, t.time) }.toString(),
                    buildJsonObject {
                        put("noteId", m.id)
                        put("todoIndex", t.ordinal)
                        put("raw", t.text)
                        if (t.time.isNotBlank()) put("time", t.time)
                    }.toString(),
                    !t.done,
                    null,
                    currentUserId,
                    SyncMeta(
                        createdAt = prior?.sync?.createdAt ?: now,
                        updatedAt = now,
                        version = (prior?.sync?.version ?: 0L) + 1,
                        dirty = true,
                        op = "upsert",
                        lastSyncedAt = prior?.sync?.lastSyncedAt,
                    ),
                ),
            )
        }
        // tombstone todo events of this note whose checkbox is no longer present
        val tombstoneIds = eventDao.allOnce()
            .filter { ev ->
                ev.eventId.startsWith("note-${m.id}-") &&
                    ev.eventId !in liveIds &&
                    !ev.sync.deleted
            }
            .map { ev ->
                eventDao.upsert(
                    ev.copy(
                        sync = SyncMeta(
                            createdAt = ev.sync.createdAt,
                            updatedAt = now,
                            version = ev.sync.version + 1,
                            deleted = true,
                            dirty = true,
                            op = "delete",
                            lastSyncedAt = ev.sync.lastSyncedAt,
                        ),
                    ),
                )
                // Each matching event is rewritten as a deleted, dirty row in this map, so the
                // returned list holds exactly the ids tombstoned in this call.
                ev.eventId
            }
        noteDao.upsert(noteRow(m, liveIds, dirty = true))
        return tombstoneIds
    }

}
