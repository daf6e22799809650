package com.fenranix.app.data.local

import android.content.Context
import com.fenranix.app.data.db.FusionDatabase
import com.fenranix.app.data.db.entity.AisEntity
import com.fenranix.app.data.db.entity.UserEntity
import com.fenranix.app.data.model.AiModel
import com.fenranix.app.data.model.Course
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.MarketItem
import com.fenranix.app.data.model.Note
import com.fenranix.app.data.model.School
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class LocalStore(private val context: Context) {

    private val db: FusionDatabase = FusionDatabase.get(context)

    private val noteDao = db.noteDao()
    private val courseDao = db.courseDao()
    private val eventDao = db.eventDao()
    private val schoolDao = db.schoolDao()
    private val marketDao = db.marketDao()
    private val aisDao = db.aisDao()

    /**
     * Extra keys in stored JSON are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 当前登录用户。 */
    var currentUserId: String = UserEntity.LOCAL_USER_ID

    // ---- AI 模型 ----

    fun observeAiModels(): Flow<List<AiModel>> = aisDao.observeAll().map { list -> list.map { it.toAiModel() } }

    suspend fun aiModels(): List<AiModel> = aisDao.allOnce().map { it.toAiModel() }

    suspend fun upsertAiModel(m: AiModel) {
        aisDao.upsert(
            AisEntity(
                id = m.id,
                provider = buildJsonObject { put("text", m.provider) }.toString(),
                modelName = buildJsonObject {
                    // The display name, builtin flag and kind live here. The api block's "model"
                    // copy is never read back.
                    put("text", m.modelName); put("builtin", m.builtin); put("kind", m.kind)
                }.toString(),
                callConfig = buildJsonObject {
                    // Only one of the "local" or "api" blocks is written. isLocal decides which,
                    // and the reader tells the type apart by the block's presence.
                    if (m.isLocal) {
                        put("local", buildJsonObject {
                            put("url", m.url); put("size", m.sizeBytes)
                            put("maxTokens", m.maxTokens); put("price", m.price)
                        })
                    } else {
                        put("api", buildJsonObject {
                            put("model", m.modelName); put("apikey", m.apiKey)
                            put("maxTokens", m.maxTokens); put("price", m.price)
                        })
                    }
                }.toString(),
            )
        )
    }

    /**
     * An unknown id is a no-op.
     */
    suspend fun deleteAiModel(id: String) { aisDao.byId(id)?.let { aisDao.delete(it) } }

    /** 把模型列表写入本地缓存（覆盖同 id 条目）。 */
    suspend fun cacheAiModels(models: List<AiModel>) {
        // This only upserts, so cached models missing from the list stay.
        models.forEach { upsertAiModel(it) }
    }

    private fun AisEntity.toAiModel(): AiModel {
        val cfg = parse(callConfig)
        val local = cfg["local"] as? JsonObject
        val api = cfg["api"] as? JsonObject
        // The entry counts as "api" only when an "api" object is stored. With neither object
        // present, it falls back to "local" with empty url and key.
        val type = if (api != null) "api" else "local"
        val nameObj = parse(modelName)
        val eid = id
        val ename = str(parse(provider), "text")
        val escript = if (local != null) str(local, "url") ?: "" else ""
        val eapiKey = if (api != null) str(api, "apikey") ?: "" else ""
        val sub = local ?: api
        // The missing-field defaults are size 0, maxTokens 0 and price 1.0. A model saved without
        // a "price" reads back priced at 1.0.
        val esizeBytes = local?.get("size")?.jsonPrimitive?.longOrNull ?: 0L
        val emaxTokens = sub?.get("maxTokens")?.jsonPrimitive?.intOrNull ?: 0
        val eprice = sub?.get("price")?.jsonPrimitive?.doubleOrNull ?: 1.0
        return AiModel(
            id = eid,
            provider = ename,
            modelName = str(nameObj, "text"),
            type = type, url = escript, apiKey = eapiKey,
            sizeBytes = esizeBytes, maxTokens = emaxTokens, price = eprice,
            builtin = bool(nameObj, "builtin"),
            kind = str(nameObj, "kind").ifBlank { "chat" },
        )
    }

    // ---- 笔记 ----

    fun observeNotes(ownerId: String): Flow<List<Note>> =
        noteDao.observeByOwner(ownerId).map { list -> list.map { toNote(it) }.sortedBy { it.title } }

    /**
     * Reads run for currentUserId and seed demo data first if empty. observeNotes takes an
     * explicit owner instead.
     */
    suspend fun notes(): List<Note> { seedIfEmpty(); return noteDao.allOnceByOwner(currentUserId).map { toNote(it) }.sortedBy { it.title } }

    // ---- 课程 ----

    fun observeCourses(ownerId: String): Flow<List<Course>> =
        courseDao.observeByOwner(ownerId).map { list -> list.map { toCourse(it) } }

    suspend fun courses(): List<Course> { seedIfEmpty(); return courseDao.allOnceByOwner(currentUserId).map { toCourse(it) } }

    // ---- 日程 ----

    fun observeEvents(ownerId: String): Flow<List<EventItem>> =
        eventDao.observeByOwner(ownerId).map { list -> list.map { toEvent(it) }.sortedByDescending(EventItem::date).toMutableList() }

    /**
     * Newest date first. Unlike notes and courses, no seeding happens here.
     */
    suspend fun events(): List<EventItem> = eventDao.allOnceByOwner(currentUserId).map { toEvent(it) }.sortedByDescending(EventItem::date)

    // ---- 学校 / 市场 ----

    fun observeSchools(ownerId: String): Flow<List<School>> =
        schoolDao.observeByOwner(ownerId).map { it.map(School::fromJson) }

    fun observeMarket(ownerId: String): Flow<List<MarketItem>> =
        marketDao.observeByOwner(ownerId).map { it.map(MarketItem::fromJson) }

    /** 用给定列表覆盖学校缓存。 */
    suspend fun cacheSchools(schools: List<School>) {
        // Clearing first drops entries absent from the new list. An empty list empties the cache.
        schoolDao.clear()
        schools.forEach { saveSchool(it) }
    }

    /** 用给定列表覆盖市场缓存。 */
    suspend fun cacheMarket(items: List<MarketItem>) {
        // Same replace-all rule as cacheSchools. Clear runs before the saves.
        marketDao.clear()
        items.forEach { saveMarket(it) }
    }
}
