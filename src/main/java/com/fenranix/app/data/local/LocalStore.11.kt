package com.fenranix.app.data.local

import com.fenranix.app.data.db.dao.EventDao
import com.fenranix.app.data.db.dao.UserDao
import com.fenranix.app.data.db.entity.UserEntity
import com.fenranix.app.data.model.AdminUser
import com.fenranix.app.data.model.MembershipTier
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class LocalStore(
    private val eventDao: EventDao,
    private val userDao: UserDao,
) {
    /**
     * Splits channel text into a kind and a reference. A one-entry JSON object gives its key
     * and primitive value, a JSON primitive gives its content; anything else is kept whole.
     */
    private fun channelKindRef(channelText: String): Pair<String, String> {
        // Text that is not valid JSON parses to null and is kept whole with an empty reference.
        // For example, {"group":"42"} gives ("group", "42"), and an empty object gives ("", "").
        val parsed = runCatching { Json.parseToJsonElement(channelText.trim()) }.getOrNull()
        return when {
            parsed is JsonObject -> {
                val first = parsed.entries.firstOrNull()
                val kind = first?.key.orEmpty()
                val ref  = (first?.value as? JsonPrimitive)?.contentOrNull.orEmpty()
                kind to ref
            }
            // A JSON null has no content, so the raw text is used as the kind.
            parsed is JsonPrimitive -> (parsed.contentOrNull ?: channelText) to ""
            else -> channelText to ""
        }
    }

    suspend fun deleteEvent(id: String) {
        val e = eventDao.byId(id) ?: return
        val now = System.currentTimeMillis()
        // This is a soft delete. The row is kept with its version bumped by one, flagged deleted
        // and dirty, and stamped with the current time. An unknown id returns without change.
        eventDao.upsert(e.copy(sync = e.sync.copy(version = e.sync.version + 1, deleted = true, dirty = true,
            lastModified = now, lastOpDesc = "delete")))
    }

    /**
     * The latest parseable event time across the timeline points, or null if none parses.
     */
    fun latestEpoch(timeline: List<com.fenranix.app.data.model.TimelinePoint>): Long? =
        timeline.mapNotNull { com.fenranix.app.data.model.parseEventTime(it.time) }.maxOrNull()

    /**
     * Marks active, non-deleted events whose latest timeline time lies before [now] as inactive.
     * Returns the number of events changed.
     */
    suspend fun sweepExpiredEvents(now: Long = System.currentTimeMillis()): Int {
        var n = 0
        for (e in eventDao.allOnce()) {
            if (!e.active || e.sync.deleted) continue
            // Timeline values that are null or not primitives are dropped.
            val tl = parse(e.timeline).mapNotNull { (l, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { com.fenranix.app.data.model.TimelinePoint(l, it) } }
            val last = latestEpoch(tl)
            // Only an event with at least one parseable time, all strictly before now, is
            // deactivated. An event with no parseable time stays active. Its sync state is left
            // unchanged.
            if (last != null && last < now) { eventDao.upsert(e.copy(active = false)); n++ }
        }
        return n
    }

    private suspend fun saveAdminUser(m: AdminUser) {
        // The tier is stored lowercase. tierOf reads it back case-insensitively, and any unknown
        // value maps to FREE.
        val tier = m.tier.name.lowercase()
        userDao.upsert(UserEntity(
            id = m.id, avatarEmoji = "", memberId = tier,
            name = m.name, gender = "M", birthDate = "1970-01-01",
            major = "", verifyName = "", emails = "{}", socialLinks = "{}",
            studentNo = m.sid, college = m.college,
            courses = JsonArray(m.courses.map { JsonPrimitive(it) }).toString(),
            avgRating10 = 0, interestRaw = "", bio = "", accountRole = m.role, status = m.status,
        ))
    }

    private fun toAdminUser(e: UserEntity) = AdminUser(
        id = e.id, name = e.name, sid = e.studentNo, college = e.college,
        role = e.accountRole ?: "学生", tier = tierOf(e.memberId), status = e.status,
        courses = runCatching { Json.parseToJsonElement(e.courses ?: "[]") as? JsonArray }.getOrNull()
            ?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
    )

    private fun tierOf(s: String) = when (s.lowercase()) {
        "plus" -> MembershipTier.PLUS; "pro" -> MembershipTier.PRO; else -> MembershipTier.FREE
    }

    private fun featureJson(available: Boolean) = buildJsonObject { put("available", available) }.toString()

    // A missing or non-boolean "available" counts as available.
    private fun avail(raw: String) = parse(raw)["available"]?.jsonPrimitive?.booleanOrNull != false

    /**
     * Values that are not Boolean, Int or Long are stored as their toString text, so 1.5 becomes
     * the string "1.5".
     */
    private fun obj(vararg p: Pair<String, Any>): String = buildJsonObject {
        p.forEach { (k, v) ->
            when (v) {
                is Boolean -> put(k, v); is Int -> put(k, v)
                is Long -> put(k, v); else -> put(k, v.toString())
            }
        }
    }.toString()

    private fun parse(s: String?): JsonObject {
        if (s == null) return JsonObject(emptyMap())
        // Invalid JSON or a non-object yields an empty object, so the readers below fall back to
        // their defaults.
        return runCatching { Json.parseToJsonElement(s).jsonObject }.getOrElse { JsonObject(emptyMap()) }
    }
    private fun str(o: JsonObject, k: String, d: String = "") = o[k]?.jsonPrimitive?.contentOrNull ?: d
    private fun bool(o: JsonObject, k: String, d: Boolean = false) = o[k]?.jsonPrimitive?.booleanOrNull ?: d
    private fun int(o: JsonObject, k: String, d: Int = 0) = o[k]?.jsonPrimitive?.intOrNull ?: d
    private fun long(o: JsonObject, k: String, d: Long = 0) = o[k]?.jsonPrimitive?.longOrNull ?: d
    /**
     * A missing key or a non-array gives an empty list, and null elements are skipped.
     */
    private fun strList(o: JsonObject, k: String) = (o[k] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
    private fun boolList(o: JsonObject, k: String) = (o[k] as? JsonArray)?.mapNotNull { it.jsonPrimitive.booleanOrNull } ?: emptyList()
}
