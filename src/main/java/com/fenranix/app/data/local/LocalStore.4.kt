package com.fenranix.app.data.local

import com.fenranix.app.data.db.dao.CourseDao
import com.fenranix.app.data.db.dao.FunctionsDao
import com.fenranix.app.data.db.dao.NoteDao
import com.fenranix.app.data.db.dao.SchoolDao
import com.fenranix.app.data.db.dao.UserDao
import com.fenranix.app.data.db.entity.FunctionsEntity
import com.fenranix.app.data.db.entity.SchoolEntity
import com.fenranix.app.data.model.AdminUser
import com.fenranix.app.data.model.Course
import com.fenranix.app.data.model.Note
import com.fenranix.app.data.model.School
import com.fenranix.app.data.model.SchoolFeatures
import com.fenranix.app.data.remote.parseHex
import com.fenranix.app.data.remote.toHex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LocalStore(
    private val schoolDao: SchoolDao,
    private val functionsDao: FunctionsDao,
    private val courseDao: CourseDao,
    private val noteDao: NoteDao,
    private val userDao: UserDao,
) {
    /**
     * Owner key for the per-account note and course cache. Notes and courses cached under one
     * value are cleared only when that same value is current.
     */
    private var currentUserId: String? = null

    // —— 云端同步暂存（账号分片）：课表、笔记 —— //

    suspend fun cacheNotes(list: List<Note>) { noteDao.clearByOwner(currentUserId); list.forEach { saveNote(it) } }
    suspend fun cacheCourses(list: List<Course>) { courseDao.clearByOwner(currentUserId); list.forEach { saveCourse(it) } }

    // —— 管理员端：用户暂存 + 账号管理 —— //

    suspend fun cacheAdminUsers(list: List<AdminUser>) { userDao.clear(); list.forEach { saveAdminUser(it) } }
    suspend fun adminUsers(): List<AdminUser> = userDao.allOnce().map { toAdminUser(it) }
    suspend fun setUserStatus(id: String, status: String) { userDao.setStatus(id, status) }

    // —— 学校（内置 school 缓存）—— //

    private suspend fun saveSchool(m: School) {
        // 功能开关单独存一行，id 为 "<学校 id>:fn"
        functionsDao.upsert(FunctionsEntity(id = "${m.id}:fn",
            campusCard = featureJson(m.features.card), canteenQueue = featureJson(m.features.meal),
            library = featureJson(m.features.lib), campusNav = featureJson(m.features.map),
            campusNet = featureJson(m.features.net), classTable = featureJson(m.features.klass),
            gradeQuery = featureJson(m.features.score), cloudPrint = featureJson(m.features.print)))
        // Upserted after the functions row, so functionsId names a row that has already been
        // written.
        schoolDao.upsert(SchoolEntity(id = m.id, remoteId = m.id, name = m.name, shortName = m.short,
            colorHex = m.color.toHex(), badge = buildJsonObject { put("url", m.badge) }.toString(),
            location = buildJsonObject {
                // Each list is stored as a JSON string array inside the single location column.
                put("colleges", JsonArray(m.colleges.map { JsonPrimitive(it) }))
                put("majors", JsonArray(m.majors.map { JsonPrimitive(it) }))
                put("campuses", JsonArray(m.campuses.map { JsonPrimitive(it) }))
                put("emailDomains", JsonArray(m.emailDomains.map { JsonPrimitive(it) }))
            }.toString(), functionsId = "${m.id}:fn"))
    }

    private suspend fun toSchool(e: SchoolEntity): School {
        val fn = e.functionsId?.let { functionsDao.byId(it) }
        // A badge that does not parse, or has no "url" string, becomes an empty string instead of
        // an error.
        val badge = runCatching { (Json.parseToJsonElement(e.badge) as? JsonObject)?.get("url")?.jsonPrimitive?.contentOrNull }.getOrNull().orEmpty()
        // Unparsable location JSON yields null, so all four lists come back empty.
        val loc = runCatching { Json.parseToJsonElement(e.location).jsonObject }.getOrNull()

        // A missing or non-array key gives an empty list, and JSON null entries are skipped.
        fun strList(obj: JsonObject?, key: String): List<String> =
            (obj?.get(key) as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()

        // A null colorHex falls back to the fixed grey "#888888".
        return School(id = e.id, name = e.name, short = e.shortName.orEmpty(), color = (e.colorHex ?: "#888888").parseHex(),
            features = SchoolFeatures(card = avail(fn?.campusCard), meal = avail(fn?.canteenQueue),
                lib = avail(fn?.library), map = avail(fn?.campusNav), net = avail(fn?.campusNet),
                klass = avail(fn?.classTable), score = avail(fn?.gradeQuery), print = avail(fn?.cloudPrint)),
            badge = badge, colleges = strList(loc, "colleges"), majors = strList(loc, "majors"),
            campuses = strList(loc, "campuses"), emailDomains = strList(loc, "emailDomains"))
    }

}
