/*
 * Maps the app's models to and from Room rows, most of whose columns hold small JSON objects or
 * arrays built with kotlinx.serialization, and offers one-shot reads, observed Flows and cache
 * replacements for each area. Writers build JSON with buildJsonObject or obj(). Readers go through
 * parse() and the str/int/bool/long helpers, which fall back to defaults on missing keys or
 * unparseable text. Notes, courses, events and the note file store are scoped by currentUserId, so
 * setUser must run before those reads and writes. Local edits stamp SyncMeta with a bumped
 * version, a dirty flag and a pendingOp, while the cache* methods clear first or write clean rows.
 */
package com.fenranix.app.data.local

import android.content.Context
import com.fenranix.app.ai.AiConfigStore
import com.fenranix.app.data.db.FenranixDatabase
import com.fenranix.app.data.db.dao.AisDao
import com.fenranix.app.data.db.dao.CampusConfigDao
import com.fenranix.app.data.db.dao.CampusMapDao
import com.fenranix.app.data.db.dao.CampusWallDao
import com.fenranix.app.data.db.dao.ClassTableDao
import com.fenranix.app.data.db.dao.CloudFilesDao
import com.fenranix.app.data.db.dao.CourseDao
import com.fenranix.app.data.db.dao.EventDao
import com.fenranix.app.data.db.dao.FunctionsDao
import com.fenranix.app.data.db.dao.LibraryDao
import com.fenranix.app.data.db.dao.MarketDao
import com.fenranix.app.data.db.dao.MessageDao
import com.fenranix.app.data.db.dao.NoteDao
import com.fenranix.app.data.db.dao.SchoolDao
import com.fenranix.app.data.db.dao.UserDao
import com.fenranix.app.data.db.entity.AisEntity
import com.fenranix.app.data.db.entity.CampusConfigEntity
import com.fenranix.app.data.db.entity.CampusMapEntity
import com.fenranix.app.data.db.entity.CampusWallEntity
import com.fenranix.app.data.db.entity.ClassTableEntity
import com.fenranix.app.data.db.entity.CloudFilesEntity
import com.fenranix.app.data.db.entity.CourseEntity
import com.fenranix.app.data.db.entity.EventEntity
import com.fenranix.app.data.db.entity.FunctionsEntity
import com.fenranix.app.data.db.entity.LibraryEntity
import com.fenranix.app.data.db.entity.MarketEntity
import com.fenranix.app.data.db.entity.MessageEntity
import com.fenranix.app.data.db.entity.NoteEntity
import com.fenranix.app.data.db.entity.SchoolEntity
import com.fenranix.app.data.db.entity.SyncMeta
import com.fenranix.app.data.db.entity.UserEntity
import com.fenranix.app.data.model.AdminUser
import com.fenranix.app.data.model.AiModel
import com.fenranix.app.data.model.AppData
import com.fenranix.app.data.model.Attachment
import com.fenranix.app.data.model.CampusMap
import com.fenranix.app.data.model.ChatMessage
import com.fenranix.app.data.model.Course
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.FileItem
import com.fenranix.app.data.model.FileKind
import com.fenranix.app.data.model.Library
import com.fenranix.app.data.model.MapPoint
import com.fenranix.app.data.model.MarketChatSession
import com.fenranix.app.data.model.MarketItem
import com.fenranix.app.data.model.MembershipTier
import com.fenranix.app.data.model.Note
import com.fenranix.app.data.model.SampleData
import com.fenranix.app.data.model.School
import com.fenranix.app.data.model.SchoolFeatures
import com.fenranix.app.data.model.SeatArea
import com.fenranix.app.data.model.TimelinePoint
import com.fenranix.app.data.model.WallComment
import com.fenranix.app.data.model.WallPost
import com.fenranix.app.data.model.decodeCourseSessions
import com.fenranix.app.data.model.encodeCourseSessions
import com.fenranix.app.data.model.parseTodos
import com.fenranix.app.data.remote.EventDto
import com.fenranix.app.data.remote.parseHex
import com.fenranix.app.data.remote.toHex
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Holds one database handle and its DAOs for the life of the instance. Each public method is a
 * mapping layer over those DAOs, plus NoteFileStore for note bodies.
 */
class LocalStore(private val context: Context) {

    /**
     * FenranixDatabase.get supplies the database from the context, and each DAO below is taken
     * from it once, at construction.
     */
    private val db = FenranixDatabase.get(context)

    // ─── HOME / COMMERCE TYPES ────────────────────────────────
    private val schoolDao: SchoolDao         = db.schoolDao()
    private val functionsDao: FunctionsDao   = db.functionsDao()
    private val marketDao: MarketDao         = db.marketDao()
    private val wallDao: CampusWallDao       = db.campusWallDao()

    // ─── NOTEBOOK / EVENTS / COURSES ──────────────────────────
    private val noteDao: NoteDao             = db.noteDao()
    private val eventDao: EventDao           = db.eventDao()
    private val courseDao: CourseDao         = db.courseDao()

    // ─── CLASS TABLE ──────────────────────────────────────────
    private val classTableDao: ClassTableDao = db.classTableDao()

    // ─── MESSAGES ─────────────────────────────────────────────
    private val messageDao: MessageDao       = db.messageDao()

    // ─── LIBRARY ──────────────────────────────────────────────
    private val libraryDao: LibraryDao       = db.libraryDao()

    // ─── CAMPUS MAP ───────────────────────────────────────────
    private val campusMapDao: CampusMapDao   = db.campusMapDao()
    /**
     * Holds each school's campus module config as a raw JSON string, written and read back
     * unchanged.
     */
    private val campusConfigDao: CampusConfigDao = db.campusConfigDao()

    // ─── CLOUD FILES ──────────────────────────────────────────
    private val cloudFilesDao: CloudFilesDao = db.cloudFilesDao()

    // ─── USER PROFILE ─────────────────────────────────────────
    private val userDao: UserDao             = db.userDao()

    // ─── AI MODELS ────────────────────────────────────────────
    private val aisDao: AisDao               = db.aisDao()

    // ─── NOTE FILE STORE ──────────────────────────────────────
    // Rebuilt for each user via setUser().
    var currentUserId: String = ""
        /**
         * Read by every owner-scoped query and by the row writers that stamp ownerId; only setUser
         * changes it.
         */
        private set

    /**
     * Starts bound to the initial currentUserId. setUser replaces it rather than changing it, so
     * note body reads and writes go to the store built for whichever user was set last.
     */
    private var noteFiles: NoteFileStore = NoteFileStore(context, currentUserId)

    /** Point the store and its note file store at the signed-in user. */
    fun setUser(userId: String) {
        // Both assignments belong together. toNote reads bodies through noteFiles while the DAO
        // queries filter on currentUserId, so updating only one would pair one user's rows with a
        // store built for another user id.
        currentUserId = userId
        noteFiles = NoteFileStore(context, userId)
    }

    /**
     * Called at the start of several read paths, such as localAppData, aiModels, notes, courses,
     * wallPosts and files. A table is seeded only when its count is zero. Deleting every AI model
     * therefore brings the built-ins back on the next such read, while a partly filled table is
     * left alone.
     */
    suspend fun seedIfEmpty() {
        // Schools are written through saveSchool, which also writes their feature-flag rows.
        if (schoolDao.count() == 0) {
            SampleData.schools.forEach { saveSchool(it) }
        }
        if (aisDao.count() == 0) {
            // Seed the built-in AI engines
            builtinAiModels().forEach { upsertAiModel(it) }
        }
    }

    /**
     * Three fixed entries: one local model with a download url and the default size from
     * AiConfigStore, and two api entries with no key, the last of kind image. Their ids are fixed,
     * so reseeding upserts over the same rows.
     */
    private fun builtinAiModels(): List<AiModel> = listOf(
        AiModel(
            id = "ais-gemma-4e2b",
            provider = "Google",
            modelName = "Gemma 4 E2B · 端侧",
            callMethod = "local",
            url = "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm",
            sizeBytes = AiConfigStore.DEFAULT_MODEL_SIZE,
            builtin = true
        ),
        AiModel(
            id = "aip-fusion-cloud",
            provider = "Fusion",
            modelName = "deepseek-ai/DeepSeek-V3.2",
            callMethod = "api",
            url = "",
            builtin = true
        ),
        AiModel(
            id = "aip-dalle3",
            provider = "OpenAI",
            modelName = "dall-e-3",
            callMethod = "api",
            builtin = true,
            kind = "image",
        )
    )

    // Loads the full application data snapshot from the local database DAOs
    // and maps each entity to its model.
    suspend fun localAppData(): AppData {
        // Seeding first makes sure the schools and AI model tables are non-empty before the
        // snapshot is read.
        seedIfEmpty()
        // Timeline, notices and online courses are always empty here. Course platforms, campus
        // tiles and campus services come from SampleData rather than the database. Notes and
        // courses are limited to currentUserId, while schools, market, wall posts, libraries,
        // files, users and AI models are read with no owner filter.
        return AppData(
            schools = schoolDao.allOnce().map { toSchool(it) },
            timeline = emptyList(),
            notes = noteDao.allOnceByOwner(currentUserId).map { toNote(it) }.sortedWith(LocalAppNoteOrderComparator()),
            coursePlatforms = SampleData.coursePlatforms,
            notices = emptyList(),
            courses = courseDao.allOnceByOwner(currentUserId).map { it.toCourse() },
            campusTiles = SampleData.campusTiles,
            campusServices = SampleData.campusServices,
            market = marketDao.allOnce().map { toMarket(it) },
            // Soft-deleted wall posts are left out.
            wallPosts = wallDao.allOnce().filter { !it.sync.deleted }.map { toWallPost(it) }.sortedWith(LocalAppWallPostCreatedAtComparator()),
            library = libraries(),
            onlineCourses = emptyList(),
            files = files(),
            adminUsers = userDao.allOnce().map { toAdminUser(it) },
            events = events(),
            aiModels = aiModels(),
        )
    }

    /**
     * Returns the stored rows mapped through toAiModel, so a fresh install gets the three
     * built-ins from seedIfEmpty.
     */
    suspend fun aiModels(): List<AiModel> {
        seedIfEmpty()
        return aisDao.allOnce().map { it.toAiModel() }
    }

    private val json = Json { ignoreUnknownKeys = true }

    // ---- AI 模型 ----

    fun observeAiModels(): Flow<List<AiModel>> = aisDao.observeAll().map { list -> list.map { it.toAiModel() } }

    /**
     * Spreads one model over three JSON columns. provider holds only the text. modelName holds the
     * name plus the builtin, kind, thinking and multimodal flags. callConfig holds either a local
     * or an api object. toAiModel reverses this layout, so a key renamed here needs the matching
     * change there.
     */
    suspend fun upsertAiModel(m: AiModel) {
        aisDao.upsert(
            AisEntity(
                id = m.id,
                provider = buildJsonObject { put("text", m.provider) }.toString(),
                modelName = buildJsonObject {
                    put("text", m.modelName); put("builtin", m.builtin); put("kind", m.kind)
                    put("thinking", m.supportsThinking); put("multimodal", m.isMultimodal)
                }.toString(),
                callConfig = buildJsonObject {
                    // Only one branch is written. A local model keeps its url and size, and an api
                    // model keeps its model name and api key. The url of a non-local model and the
                    // size of an api model are not stored, so they read back as empty and 0.
                    if (m.isLocal) {
                        put("local", buildJsonObject {
                            put("url", m.url); put("size", m.sizeBytes)
                            put("maxTokens", m.maxTokens); put("price", m.price)
                        })
                    } else {
                        put("api", buildJsonObject {
                            // The model name is written here a second time, but toAiModel takes
                            // the name from the modelName column, not from this entry.
                            put("model", m.modelName); put("apikey", m.apiKey)
                            put("maxTokens", m.maxTokens); put("price", m.price)
                        })
                    }
                }.toString(),
            )
        )
    }

    /**
     * An unknown id does nothing. The row is fetched first, and the DAO delete is called with that
     * entity.
     */
    suspend fun deleteAiModel(id: String) { aisDao.byId(id)?.let { aisDao.delete(it) } }

    /** 把模型列表写入本地缓存（覆盖同 id 条目）。 */
    suspend fun cacheAiModels(models: List<AiModel>) {
        // Upserts each model by id and deletes nothing, so cached models missing from the list
        // stay. cacheSchools and cacheMarket clear their tables first instead.
        models.forEach { upsertAiModel(it) }
    }

    /**
     * Decodes the layout written by upsertAiModel. parse turns an unreadable column into an empty
     * object, so a corrupt callConfig yields a local model with an empty url.
     */
    private fun AisEntity.toAiModel(): AiModel {
        val cfg = parse(callConfig)
        val local = cfg["local"] as? JsonObject
        val api = cfg["api"] as? JsonObject
        // Whether an api object is present decides the type, and a row holding neither object
        // counts as local. For callConfig {"api":{"model":"m","apikey":"k","maxTokens":512}} the
        // result is api with url empty, apiKey k, maxTokens 512 and size 0.
        val type = if (api != null) "api" else "local"
        val nameObj = parse(modelName)
        val providerName = str(parse(provider), "text")
        val localUrl = if (local != null) str(local, "url") ?: "" else ""
        val apiKey = if (api != null) str(api, "apikey") ?: "" else ""
        // maxTokens and price are read from whichever object exists, with the local object checked
        // first.
        val sub = local ?: api
        val sizeBytes = local?.get("size")?.jsonPrimitive?.longOrNull ?: 0L
        val maxTokens = sub?.get("maxTokens")?.jsonPrimitive?.intOrNull ?: 0
        // A missing or non-numeric price becomes 1.0, not 0, while a missing size or maxTokens
        // becomes 0.
        val price = sub?.get("price")?.jsonPrimitive?.doubleOrNull ?: 1.0
        // A blank or missing kind becomes chat, and builtin, thinking and multimodal default to
        // false.
        return AiModel(
            id = id,
            provider = providerName,
            modelName = str(nameObj, "text"),
            callMethod = type, url = localUrl, apiKey = apiKey,
            sizeBytes = sizeBytes, maxTokens = maxTokens, price = price,
            builtin = bool(nameObj, "builtin"),
            kind = str(nameObj, "kind").ifBlank { "chat" },
            supportsThinking = bool(nameObj, "thinking"), isMultimodal = bool(nameObj, "multimodal"),
        )
    }

    // ---- 笔记 ----

    fun observeNotes(ownerId: String): Flow<List<Note>> =
        noteDao.observeByOwner(ownerId).map { list -> list.map { toNote(it) }.sortedWith(NotesOrderComparator()) }

    /**
     * Seeds, then reads the current user's notes and orders them with NotesOrderComparator.
     * localAppData orders the same rows with LocalAppNoteOrderComparator instead.
     */
    suspend fun notes(): List<Note> { seedIfEmpty(); return noteDao.allOnceByOwner(currentUserId).map { toNote(it) }.sortedWith(NotesOrderComparator()) }

    // ---- 课程 ----

    fun observeCourses(ownerId: String): Flow<List<Course>> =
        courseDao.observeByOwner(ownerId).map { list -> list.map { it.toCourse() } }

    /**
     * Reads the courses of currentUserId in DAO order, with no further sorting.
     */
    suspend fun courses(): List<Course> { seedIfEmpty(); return courseDao.allOnceByOwner(currentUserId).map { it.toCourse() } }

    // ---- 日程 ----

    fun observeEvents(ownerId: String): Flow<List<EventItem>> =
        ObserveEventsFlow(eventDao.observeByOwner(ownerId), this)

    /**
     * Unlike notes() and courses(), this does not seed. Rows are mapped through toEvent and
     * ordered by EventsLatestDescendingComparator, which is given this store.
     */
    suspend fun events(): List<EventItem> = eventDao.allOnceByOwner(currentUserId).map { toEvent(it) }.sortedWith(EventsLatestDescendingComparator(this))

    // ---- 学校 / 市场 ----

    fun observeSchools(ownerId: String): Flow<List<School>> =
        schoolDao.observeAll().map { list -> list.map { toSchool(it) } }

    fun observeMarket(ownerId: String): Flow<List<MarketItem>> =
        marketDao.observeAll().map { list -> list.map { toMarket(it) } }

    /** 用给定列表覆盖学校缓存。 */
    suspend fun cacheSchools(schools: List<School>) {
        // Clearing before writing makes the table match the list exactly. An empty list leaves no
        // schools, but the next seedIfEmpty call then restores SampleData.schools.
        schoolDao.clear()
        schools.forEach { saveSchool(it) }
    }

    /** 用给定列表覆盖市场缓存。 */
    suspend fun cacheMarket(items: List<MarketItem>) {
        // Follows the same replace-all rule as cacheSchools. The market table is never seeded, so
        // an empty list leaves it empty.
        marketDao.clear()
        items.forEach { saveMarket(it) }
    }

    // —— 云端同步暂存（账号分片）：课表、笔记 —— //

    suspend fun cacheNotes(list: List<Note>) { noteDao.clearByOwner(currentUserId); list.forEach { saveNote(it) } }
    /**
     * Only the current user's rows are cleared, so other accounts' cached courses remain, and
     * saveCourse stamps each new row with currentUserId. cacheNotes above follows the same rule
     * for notes.
     */
    suspend fun cacheCourses(list: List<Course>) { courseDao.clearByOwner(currentUserId); list.forEach { saveCourse(it) } }

    // —— 管理员端：用户暂存 + 账号管理 —— //

    suspend fun cacheAdminUsers(list: List<AdminUser>) { userDao.clear(); list.forEach { saveAdminUser(it) } }
    /**
     * Returns every cached user row, with no filter on role or status.
     */
    suspend fun adminUsers(): List<AdminUser> = userDao.allOnce().map { toAdminUser(it) }
    /**
     * Changes only the status through the DAO and leaves the rest of the cached row as it is.
     */
    suspend fun setUserStatus(id: String, status: String) { userDao.setStatus(id, status) }

    // —— 学校（内置 school 缓存）—— //

    private suspend fun saveSchool(m: School) {
        // 功能开关单独存一行，id 为 "<学校 id>:fn"
        functionsDao.upsert(FunctionsEntity(id = "${m.id}:fn",
            campusCard = featureJson(m.features.card), canteenQueue = featureJson(m.features.meal),
            library = featureJson(m.features.lib), campusNav = featureJson(m.features.map),
            campusNet = featureJson(m.features.net), classTable = featureJson(m.features.klass),
            gradeQuery = featureJson(m.features.score), cloudPrint = featureJson(m.features.print)))
        // The functions row is written before the school row that points to it through
        // functionsId. The school id is also used as the slug. The four lists go into the location
        // column as JSON string arrays, which toSchool reads back by key.
        schoolDao.upsert(SchoolEntity(id = m.id, slug = m.id, name = m.name, shortName = m.short,
            colorHex = m.color.toHex(), badge = buildJsonObject { put("url", m.badge) }.toString(),
            location = buildJsonObject {
                put("colleges", JsonArray(m.colleges.map { JsonPrimitive(it) }))
                put("majors", JsonArray(m.majors.map { JsonPrimitive(it) }))
                put("campuses", JsonArray(m.campuses.map { JsonPrimitive(it) }))
                put("emailDomains", JsonArray(m.emailDomains.map { JsonPrimitive(it) }))
            }.toString(), functionsId = "${m.id}:fn"))
    }

    private suspend fun toSchool(e: SchoolEntity): School {
        // A school without functionsId, or whose functions row is missing, gets null for every
        // flag, and avail reads null as available.
        val fn = e.functionsId?.let { functionsDao.byId(it) }
        // A parse failure, a badge that is not an object or a missing url each give an empty badge
        // instead of an exception.
        val badge = runCatching { (Json.parseToJsonElement(e.badge) as? JsonObject)?.get("url")?.jsonPrimitive?.contentOrNull }.getOrNull().orEmpty()
        // A location that is not a JSON object leaves loc null, and strList then returns empty
        // lists for all four keys.
        val loc = runCatching { Json.parseToJsonElement(e.location).jsonObject }.getOrNull()

        // Accepts a null object, unlike the class-level strList. JSON nulls are dropped, while a
        // nested object or array element makes jsonPrimitive throw.
        fun strList(obj: JsonObject?, key: String): List<String> =
            (obj?.get(key) as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()

        // A missing color falls back to a grey hex string before parseHex, and a missing short
        // name becomes empty.
        return School(id = e.id, name = e.name, short = e.shortName.orEmpty(), color = parseHex(e.colorHex ?: "#888888"),
            features = SchoolFeatures(card = avail(fn?.campusCard), meal = avail(fn?.canteenQueue),
                lib = avail(fn?.library), map = avail(fn?.campusNav), net = avail(fn?.campusNet),
                klass = avail(fn?.classTable), score = avail(fn?.gradeQuery), print = avail(fn?.cloudPrint)),
            badge = badge, colleges = strList(loc, "colleges"), majors = strList(loc, "majors"),
            campuses = strList(loc, "campuses"), emailDomains = strList(loc, "emailDomains"))
    }

    // ── 二手市场 ───────────────────────────────────────────────────────────
    private suspend fun saveMarket(m: MarketItem) {
        // Market items use five JSON columns. title holds the text, description and images. price
        // holds the display and original price. source holds the seller and condition fields.
        // category holds only the color, and followCount holds hearts and views. Values pass
        // through obj(), so Booleans, Ints and Longs stay typed and everything else is stored
        // through toString().
        marketDao.upsert(
            MarketEntity(
                id = m.id,
                title = buildJsonObject {
                    put("text", m.title)
                    put("desc", m.desc)
                    // 无图时不写 images 字段
                    if (m.images.isNotEmpty()) {
                        // toMarket reads a missing images key as an empty list, so leaving the key
                        // out reads back as the same value.
                        put("images", JsonArray(m.images.map { JsonPrimitive(it) }))
                    }
                }.toString(),
                price = obj("display" to m.price, "orig" to m.origPrice),
                source = obj(
                    "sub" to m.sub,
                    "condition" to m.condition,
                    "tradeMethod" to m.tradeMethod,
                    "sellerId" to m.sellerId,
                    "sellerName" to m.sellerName,
                    "sellerCollege" to m.sellerCollege,
                    "sellerReply" to m.sellerReply,
                    "createdAt" to m.createdAt,
                    "sellerRealName" to m.sellerRealName,
                    "sellerSchoolVerified" to m.sellerSchoolVerified
                ),
                category = obj("colorHex" to m.color.toHex()),
                followCount = obj("heart" to m.heart, "views" to m.views),
            )
        )
    }

    private fun toMarket(e: MarketEntity): MarketItem {
        // Each column is parsed on its own, so a corrupt column only blanks the fields it held.
        val t = parse(e.title); val p = parse(e.price); val s = parse(e.source)
        val c = parse(e.category); val f = parse(e.followCount)
        // A missing createdAt is replaced by the current time at read time, so such an item shows
        // a different timestamp on each read. Other missing fields become empty strings, 0 or
        // false, and the color falls back to grey.
        return MarketItem(
            id = e.id,
            title = t.str("text"),
            price = p.str("display"),
            sub = s.str("sub"),
            color = parseHex(c.str("colorHex", "#888888")),
            heart = f.int("heart"), views = f.int("views"),
            desc = t.str("desc"), origPrice = p.str("orig"),
            condition = s.str("condition"), tradeMethod = s.str("tradeMethod"),
            sellerId = s.str("sellerId"), sellerName = s.str("sellerName"),
            sellerCollege = s.str("sellerCollege"), sellerReply = s.str("sellerReply"),
            createdAt = s.long_("createdAt", System.currentTimeMillis()),
            images = t.strList("images"),
            sellerRealName = s.bool("sellerRealName"),
            sellerSchoolVerified = s.bool("sellerSchoolVerified")
        )
    }

    // ── 校园墙 ─────────────────────────────────────────────────────────────
    suspend fun wallPosts(): List<WallPost> {
        // Deleted rows are filtered out before mapping, and the result is newest first by
        // createdAt. localAppData sorts the same rows with its own comparator.
        seedIfEmpty()
        return wallDao.allOnce().filter { !it.sync.deleted }.map { toWallPost(it) }
            .sortedByDescending { it.createdAt }
    }

    // 墙帖子变更的 Flow 流
    fun observeWallPosts(): Flow<List<WallPost>> =
        wallDao.observeAll().map { rows ->
            rows.filter { !it.sync.deleted }.map { toWallPost(it) }
                .sortedByDescending { it.createdAt }
        }

    /**
     * Clears the whole wall table, dirty rows included, then writes each post as a clean row.
     */
    suspend fun cacheWallPosts(list: List<WallPost>) {
        wallDao.clear(); list.forEach { saveWallPost(it) }
    }

    // 本地写落脏
    suspend fun upsertWallPost(p: WallPost) {
        // The existing row is fetched so that wallRow can keep its sync createdAt and lastSyncedAt
        // and raise its version. The new row is dirty, with pendingOp upsert.
        val existing = wallDao.byId(p.id)
        wallDao.upsert(wallRow(p, dirty = true, existing = existing))
    }

    /**
     * Passing no existing row resets sync: version becomes 1, createdAt becomes now and
     * lastSyncedAt is null. Only cacheWallPosts calls this, right after clearing the table.
     */
    private suspend fun saveWallPost(p: WallPost) {
        wallDao.upsert(wallRow(p, dirty = false, existing = null))
    }

    /**
     * Removes the row outright. No deleted flag or pending op is recorded for it.
     */
    suspend fun deleteWallPost(id: String) {
        wallDao.deleteById(id)
    }

    /**
     * Builds the row for both write paths. Example: an existing row at version 3 with lastSyncedAt
     * L, saved with dirty true, becomes version 4. It keeps its createdAt and L, gets updatedAt
     * now and gets pendingOp upsert. With dirty false the pendingOp is null.
     */
    private fun wallRow(p: WallPost, dirty: Boolean, existing: CampusWallEntity?): CampusWallEntity {
        val now = System.currentTimeMillis()
        return CampusWallEntity(
            id = p.id,
            author = buildJsonObject {
                put("name", p.authorName)
                put("college", p.authorCollege)
                put("colorHex", p.authorColor.toHex())
                put("avatar", p.authorAvatar)
                put("id", p.authorId)
                put("realName", p.authorRealName)
                put("schoolVerified", p.authorSchoolVerified)
            }.toString(),
            content = buildJsonObject {
                put("text", p.content)
                // 无附件时不写 attachments 字段
                if (p.attachments.isNotEmpty()) {
                    // Each attachment is stored as an object of name, url, mime and size, and
                    // toWallPost skips any element that is not an object.
                    put("attachments", JsonArray(p.attachments.map { a ->
                        buildJsonObject {
                            put("name", a.name)
                            put("url", a.url)
                            put("mime", a.mime)
                            put("size", a.sizeBytes)
                        }
                    }))
                }
            }.toString(),
            images = buildJsonArray { p.images.forEach { add(JsonPrimitive(it)) } }.toString(),
            topic = p.topic.ifBlank { null },
            stats = buildJsonObject {
                // The like count and the liked flag share the stats column and are read back
                // through st.int and st.bool.
                put("like", p.likeCount)
                put("liked", p.liked)
            }.toString(),
            comments = buildJsonArray {
                // Comments are stored with the author's name, color and avatar but no author id.
                // toWallPost rebuilds each WallComment positionally from these keys.
                p.comments.forEach { c ->
                    add(
                        buildJsonObject {
                            put("id", c.id)
                            put("name", c.authorName)
                            put("colorHex", c.authorColor.toHex())
                            put("content", c.content)
                            put("createdAt", c.createdAt)
                            put("avatar", c.authorAvatar)
                        }
                    )
                }
            }.toString(),
            createdAtMs = p.createdAt,
            sync = SyncMeta(
                createdAt = existing?.sync?.createdAt ?: now,
                updatedAt = now,
                version = (existing?.sync?.version ?: 0L) + 1,
                dirty = dirty,
                pendingOp = if (dirty) "upsert" else null,
                lastSyncedAt = existing?.sync?.lastSyncedAt,
            )
        )
    }

    internal fun toWallPost(e: CampusWallEntity): WallPost {
        // Author, content and stats are parsed leniently. Images and comments are separate JSON
        // array columns, each parsed inside its own runCatching, so one of them falling back to
        // empty leaves the rest untouched.
        val a = parse(e.author); val c = parse(e.content); val st = parse(e.stats)
        val imgs = runCatching { Json.parseToJsonElement(e.images) as? JsonArray }.getOrNull()
            ?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        val cmts = runCatching { Json.parseToJsonElement(e.comments) as? JsonArray }.getOrNull()
            ?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // A comment without createdAt gets 0, and a missing color falls back to grey.
                WallComment(o.str("id"), o.str("name"), parseHex(o.str("colorHex", "#888888")),
                    o.str("content"), o["createdAt"]?.jsonPrimitive?.longOrNull ?: 0L, o.str("avatar"))
            } ?: emptyList()
        val atts = (c["attachments"] as? JsonArray)?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            Attachment(o.str("name"), o.str("url"), o.str("mime"), o["size"]?.jsonPrimitive?.longOrNull ?: 0L)
        } ?: emptyList()
        // WallPost is built positionally, so the argument order must follow its constructor. A
        // null topic reads back as an empty string, the reverse of the blank-to-null step in
        // wallRow.
        return WallPost(e.id, a.str("name"), a.str("college"), parseHex(a.str("colorHex", "#888888")),
            c.str("text"), imgs, atts, e.topic ?: "", st.int("like"), st.bool("liked"), cmts, e.createdAtMs,
            a.str("avatar"), a.str("id"), a.bool("realName"), a.bool("schoolVerified"))
    }

    // ===== Message =====
    fun observeThread(threadId: String): Flow<List<ChatMessage>> =
        messageDao.observeThreadAsc(threadId).map { rows -> rows.map { toChatMessage(it) } }
    /**
     * One-shot counterpart of observeThread. The order is whatever threadOnce returns.
     */
    suspend fun messages(threadId: String): List<ChatMessage> =
        messageDao.threadOnce(threadId).map { toChatMessage(it) }

    fun observeItemSessions(itemId: String): Flow<List<MarketChatSession>> {
        // Thread ids for a market item are expected to start with this prefix, so for itemId 42
        // the DAO receives mkt-42-%. The bare prefix and itemId are passed to
        // ObserveItemSessionsFlow along with this store.
        val prefix = "mkt-$itemId-"
        // The DAO binds the prefix as a LIKE pattern, so the wildcard goes after it.
        return ObserveItemSessionsFlow(messageDao.observeByThreadPrefix("$prefix%"), this, prefix, itemId)
    }

    /** 见到即落库。 */
    suspend fun upsertMessage(m: ChatMessage) {
        // Queues the message for upload by marking it dirty, while saveMessage below writes the
        // same row clean. Both look up the current row so that sync createdAt, version and
        // lastSyncedAt carry over.
        val cur = messageDao.byId(m.id)
        messageDao.upsert(messageRow(m, dirty = true, existing = cur))
    }
    suspend fun saveMessage(m: ChatMessage) {
        val cur = messageDao.byId(m.id)
        messageDao.upsert(messageRow(m, dirty = false, existing = cur))
    }

    /**
     * The participants column holds a JSON array from participantsOf, and content holds the text
     * with the sender id and name. toChatMessage reads only content back, not participants.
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

    internal fun toChatMessage(e: MessageEntity): ChatMessage {
        val c = parse(e.content)
        // A null threadId becomes empty and a null sentAt becomes 0.
        return ChatMessage(e.id, e.threadId ?: "", c.str("senderId"), c.str("senderName"), c.str("text"), e.sentAt ?: 0L)
    }

    // ===== Library =====
    suspend fun library(schoolId: String): Library? = libraryDao.byId(schoolId)?.let { toLibrary(it) }
    /**
     * Returns every cached library regardless of school. library(schoolId) above looks one up by
     * school id, which is also the row key.
     */
    suspend fun libraries(): List<Library> = libraryDao.allOnce().map { toLibrary(it) }

    /** 把刚抓取的座位区域存为 [schoolId] 的图书馆（保留其预约地址），返回全部缓存的图书馆。 */
    suspend fun applySeatAreas(schoolId: String, areas: List<SeatArea>): List<Library> {
        // Reads the old row first so that a stored reserveUrl survives a seat refresh, and a
        // school with no row gets an empty url. scrapedAt is set to the current time.
        cacheLibrary(Library(schoolId, library(schoolId)?.reserveUrl.orEmpty(), areas, System.currentTimeMillis()))
        return libraries()
    }

    // ---- LocalStore：图书馆缓存（整馆一行，座位区域以 JSON 存） ----

    suspend fun cacheLibrary(lib: Library) = libraryDao.upsert(
        LibraryEntity(lib.schoolId, lib.reserveUrl, buildJsonArray {
            // All areas of a library go into one seats JSON array. Each area keeps its free and
            // total counts, the lonely value and an occupied object mapping keys to booleans.
            lib.areas.forEach { a ->
                add(buildJsonObject {
                    put("name", a.name); put("free", a.free); put("total", a.total)
                    put("lonely", a.lonely)
                    put("occupied", buildJsonObject { a.occupied.forEach { (k, v) -> put(k, v) } })
                })
            }
        }.toString(), lib.scrapedAt),
    )

    private fun toLibrary(e: LibraryEntity): Library {
        // A corrupt or non-array seats column yields a library with no areas, while the other
        // columns stay intact.
        val arr = runCatching { Json.parseToJsonElement(e.seats) as? JsonArray }.getOrNull()
        val areas = arr?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // An area without a string name is dropped entirely.
            val name = (o["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            // Missing free and total read as 0 through intOrZero. A missing lonely reads as -1, so
            // for that field an absent value stays distinct from 0.
            SeatArea(
                name,
                free = o["free"].intOrZero(),
                total = o["total"].intOrZero(),
                lonely = (o["lonely"] as? JsonPrimitive)?.intOrNull ?: -1,
                occupied = (o["occupied"] as? JsonObject)?.mapNotNull { (k, v) ->
                    val b = (v as? JsonPrimitive)?.booleanOrNull ?: return@mapNotNull null
                    // Occupied values that are not booleans are skipped rather than defaulted.
                    k to b
                }?.toMap() ?: emptyMap(),
            )
        } ?: emptyList()
        return Library(e.schoolId, e.reserveUrl, areas, e.scrapedAt)
    }

    /**
     * The safe cast means an object or array element returns 0 instead of throwing, unlike the
     * class-level int reader.
     */
    private fun JsonElement?.intOrZero(): Int =
        (this as? JsonPrimitive)?.intOrNull ?: 0

    // ---- LocalStore：地图缓存（点位以 JSON 存） ----

    suspend fun campusMap(schoolId: String): CampusMap? = campusMapDao.byId(schoolId)?.toCampusMap()
    suspend fun campusMaps(): List<CampusMap> = campusMapDao.allOnce().map { it.toCampusMap() }

    /**
     * Points go into one JSON array. Only updatedAt is passed to SyncMeta, and the other sync
     * fields take their defaults.
     */
    suspend fun cacheCampusMap(m: CampusMap) = campusMapDao.upsert(
        CampusMapEntity(m.schoolId, buildJsonArray {
            m.points.forEach { p ->
                add(buildJsonObject {
                    put("id", p.id); put("name", p.name); put("category", p.category)
                    put("lng", p.lng); put("lat", p.lat)
                    put("address", p.address); put("description", p.description)
                })
            }
        }.toString(), SyncMeta(updatedAt = m.updatedAt)),
    )

    private fun CampusMapEntity.toCampusMap(): CampusMap {
        // jsonArray runs inside runCatching, so a corrupt or non-array column becomes an empty
        // list rather than an error.
        val arr = runCatching { Json.parseToJsonElement(points).jsonArray }.getOrNull() ?: JsonArray(emptyList())
        return CampusMap(
            schoolId = schoolId,
            points = arr.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Missing coordinates default to 0.0 for lng and lat, and elements that are not
                // objects are skipped.
                MapPoint(
                    id = o.str("id"), name = o.str("name"), category = o.str("category"),
                    lng = (o["lng"] as? JsonPrimitive)?.doubleOrNull ?: 0.0,
                    lat = (o["lat"] as? JsonPrimitive)?.doubleOrNull ?: 0.0,
                    address = o.str("address"), description = o.str("description"),
                )
            },
            updatedAt = sync.updatedAt,
        )
    }

    // ---- LocalStore：校园模块配置（原样缓存 JSON 字符串） ----

    suspend fun campusConfigJson(schoolId: String): String? = campusConfigDao.byId(schoolId)?.config

    /**
     * Stores the string as given; nothing here checks that it is valid JSON.
     */
    suspend fun cacheCampusConfig(schoolId: String, configJson: String) =
        campusConfigDao.upsert(CampusConfigEntity(schoolId, configJson))

    // ---- LocalStore：共享文件缓存（已删除的条目不返回） ----

    suspend fun files(): List<FileItem> {
        seedIfEmpty()
        // Seeds first, then hides rows whose sync is flagged deleted.
        return cloudFilesDao.allOnce().filterNot { it.sync.deleted }.map { it.toFile() }
    }

    suspend fun cacheFiles(list: List<FileItem>) {
        // Replaces the whole table, like the other caches. saveFile writes each row clean, with no
        // pending op.
        cloudFilesDao.clear()
        list.forEach { saveFile(it) }
    }

    // ---------- FileItem ----------
    private suspend fun saveFile(m: FileItem) {
        // The file id is written twice, as the row id and as uiId inside fileName, and toFile
        // reads the id from the row. Size is a Long, so obj keeps it numeric and type.long can
        // read it back.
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
                sync = SyncMeta(dirty = false, pendingOp = null),
            ),
        )
    }

    private fun CloudFilesEntity.toFile(): FileItem {
        val name = parse(fileName)
        val type = parse(fileType)
        val links = parse(fileLinks)
        val own = parse(owner)
        // A missing kind falls back to doc and a missing color to a fixed hex. createdAt is always
        // null on read because saveFile stores none.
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

    /**
     * Must stay in step with fileKindOf. Every FileKind has a tag here, and fileKindOf turns any
     * unknown tag into DOC.
     */
    private fun fileKindTag(k: FileKind): String = when (k) {
        FileKind.FOLDER -> "folder"
        FileKind.PDF -> "pdf"
        FileKind.IMAGE -> "image"
        FileKind.DOC -> "doc"
    }

    private fun fileKindOf(s: String): FileKind = when (s) {
        "folder" -> FileKind.FOLDER
        "pdf" -> FileKind.PDF
        "image" -> FileKind.IMAGE
        else -> FileKind.DOC
    }

    // ---------- Course ----------
    private suspend fun saveCourse(m: Course) {
        // classroomId and teacherId are written empty. Every course detail except credits goes
        // into the schedule JSON, and the owner is currentUserId.
        courseDao.upsert(
            CourseEntity(
                id = m.id,
                classroomId = "",
                teacherId = "",
                credits = m.credits,
                schedule = buildJsonObject {
                    put("name", m.name)
                    put("teacher", m.teacher)
                    put("time", m.schedule)
                    put("code", m.code)
                    put("classId", m.classId)
                    // The encoded sessions string is parsed into a JSON element so that it nests
                    // as an array rather than a quoted string, and toCourse expects an array
                    // there.
                    put("sessions", Json.parseToJsonElement(encodeCourseSessions(m.sessions)))
                }.toString(),
                ownerId = currentUserId,
            ),
        )
    }

    /**
     * A sessions value that is absent or not an array gives no sessions. Otherwise it is
     * serialized again and passed to decodeCourseSessions. The course's schedule string comes from
     * the time key, not from the column also named schedule.
     */
    private fun CourseEntity.toCourse(): Course {
        val s = parse(schedule)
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
        // The clear and each saveCourse are scoped to currentUserId, while the class-table row is
        // keyed by the userId argument. With an empty course list the user's courses are cleared
        // and, for a non-blank userId, an empty id array is recorded.
        courseDao.clearByOwner(currentUserId)
        for (course in courses) {
            saveCourse(course)
        }
        if (userId.isNotBlank()) {
            // The class-table row is written dirty with pendingOp upsert, so it is queued for
            // upload.
            classTableDao.upsert(
                ClassTableEntity(
                    userId,
                    JsonArray(courses.map { JsonPrimitive(it.id) }).toString(),
                    SyncMeta(dirty = true, pendingOp = "upsert"),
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
        // The body file is written first, and the note row written at the end points to it through
        // its link key.
        noteFiles.write(m.id, m.body)
        val todos = parseTodos(m.body)
        val now = System.currentTimeMillis()
        val liveIds = todos.map { eventId(m.id, it.ordinal) }
        for (t in todos) {
            val id = eventId(m.id, t.ordinal)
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
                        // toEvent reads noteId from here as the source reference for events whose
                        // channel kind is notes.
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
                        pendingOp = "upsert",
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
                            pendingOp = "delete",
                            lastSyncedAt = ev.sync.lastSyncedAt,
                        ),
                    ),
                )
                // The filter already excludes rows flagged deleted, so saving again returns only
                // the ids tombstoned by that call.
                ev.eventId
            }
        // The prior note row keeps its createdAt and lastSyncedAt across saves, where noteRow
        // alone would build fresh sync values.
        val priorNote = noteDao.byId(m.id)
        val row = noteRow(m, liveIds, dirty = true)
        noteDao.upsert(
            row.copy(
                sync = row.sync.copy(
                    createdAt = priorNote?.sync?.createdAt ?: row.sync.createdAt,
                    version = (priorNote?.sync?.version ?: 0L) + 1,
                    lastSyncedAt = priorNote?.sync?.lastSyncedAt,
                ),
            ),
        )
        return tombstoneIds
    }

    private fun eventId(noteId: String, ordinal: Int) = "note-$noteId-$ordinal"

    // ── Notes ──
    suspend fun setNoteOrder(orderedIds: List<String>) {
        // Each note's order becomes its position in the list. An id with no row is skipped but
        // still uses up its index, so [a, x, b] with x missing gives a order 0 and b order 2. Each
        // note found is marked dirty.
        orderedIds.forEachIndexed { idx, id ->
            val e = noteDao.byId(id) ?: return@forEachIndexed
            // Other keys in the text JSON are kept and only order is replaced.
            val j = parse(e.text).toMutableMap()
            j["order"] = JsonPrimitive(idx)
            noteDao.upsert(
                e.copy(
                    text = JsonObject(j).toString(),
                    sync = e.sync.copy(updatedAt = System.currentTimeMillis(), version = e.sync.version + 1, dirty = true, pendingOp = "upsert"),
                ),
            )
        }
    }

    suspend fun noteById(id: String): Note? = noteDao.byId(id)?.let(::toNote)

    /**
     * Rows written by noteRow always carry a link key, so their body comes from noteFiles by id. A
     * row without link reads its body from the inline body key.
     */
    private fun toNote(e: NoteEntity): Note {
        val t = parse(e.text)
        val body = if (t["link"] != null) noteFiles.read(e.id) else t.str("body")
        // items and done are parallel lists drawn from the same parse of the body.
        val todos = parseTodos(body)
        // Tags come from the JSON array column; older rows keep a single "tag" in the text object.
        val tags = (runCatching { e.tags?.let { Json.parseToJsonElement(it) } }.getOrNull() as? JsonArray)
            ?.mapNotNull { it.jsonPrimitive.contentOrNull }
            ?: listOfNotNull(t.str("tag").takeIf { it.isNotBlank() })
        // The display time comes from timeCreated. Order defaults to 0 and color to a fixed hex
        // when missing.
        return Note(
            id = e.id,
            kind = t.str("kind", "note"),
            title = e.title,
            body = body,
            items = todos.map { it.text },
            done = todos.map { it.done },
            tags = tags,
            courseId = t.str("courseId"),
            order = int(t, "order"),
            time = parse(e.timeCreated).str("display"),
            color = parseHex(t.str("color", "#5B5BF0")),
            pinned = bool(t, "pinned"),
        )
    }

    /**
     * Both time columns are written from the same display string. The body itself is not in the
     * row: text stores the format, the file path from noteFiles.relPath and the note's flags. Sync
     * is clean unless dirty is passed.
     */
    private fun noteRow(m: Note, eventIds: List<String>, dirty: Boolean = false): NoteEntity = NoteEntity(
        id = m.id,
        title = m.title,
        timeModified = obj("display" to m.time),
        timeCreated = obj("display" to m.time),
        event = JsonArray(eventIds.map { JsonPrimitive(it) }).toString(),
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
        ownerId = currentUserId,
        sync = SyncMeta(dirty = dirty, pendingOp = if (dirty) "upsert" else null),
    )

    /**
     * Unlike upsertNoteWithEvents this deletes outright. The body file, the note row and every
     * event whose id starts with note-<id>- are removed, and no tombstone is left for sync.
     */
    suspend fun deleteNoteWithEvents(id: String) {
        noteFiles.delete(id)
        noteDao.byId(id)?.let { noteDao.delete(it) }
        eventDao.allOnce().filter { it.eventId.startsWith("note-$id-") }.forEach { eventDao.delete(it) }
    }

    /* ---------- 事件 ---------- */

    suspend fun upsertEvent(m: EventItem, markDirty: Boolean) {
        // The old row is read only for sync history. createdAt and lastSyncedAt carry over and the
        // version goes up by one, while markDirty decides whether the row is queued with pendingOp
        // upsert.
        val old = eventDao.byId(m.id)
        val now = System.currentTimeMillis()
        // Timeline points become one object keyed by point name, so two points with the same name
        // keep only the last.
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
                    // Empty optional fields are left out of appendix. toEvent reads an absent key
                    // as an empty string, so both forms read back the same.
                    if (m.location.isNotBlank()) put("location", m.location)
                    if (m.teacher.isNotBlank()) put("teacher", m.teacher)
                    if (m.seat.isNotBlank()) put("座位号", m.seat)
                    if (m.attachments.isNotEmpty()) {
                        // Attachments are keyed by name, so two with the same name keep only the
                        // last, and toEvent drops any whose url is blank.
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
                ownerId = currentUserId,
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

    suspend fun upsertClassEvents(items: List<EventItem>) {
        // Each row is written fresh at version 1 with createdAt now. No prior row is read, so the
        // sync history of a replaced class event is not kept. Only location and teacher go into
        // appendix.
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
                    ownerId = currentUserId,
                    // 'ok': nothing to push, and deleteEventsByPrefix clears it on the next regeneration
                    sync = SyncMeta(createdAt = now, updatedAt = now, version = 1, dirty = false, pendingOp = "ok"),
                )
            },
        )
    }

    /**
     * Reads rows from upsertEvent, upsertClassEvents, upsertNoteWithEvents and cacheServerNotices.
     * An attachment may be stored either as an object with url, mime and size or as a bare url
     * string, and both forms are accepted.
     */
    internal fun toEvent(e: EventEntity): EventItem {
        val timeline = parse(e.timeline).mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { TimelinePoint(k, it) } }
        val appendix = parse(e.appendix)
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
        // Example: the channel notes written by upsertNoteWithEvents is not a JSON object, so the
        // kind is notes and the reference is empty, and the reference is then taken from noteId in
        // original. A channel of {"book":"b7"} gives kind book and reference b7.
        val (kind, bookId) = channelKindRef(e.channel)
        // summary, keywords and importance come from the review, keywords and importance keys of
        // the original JSON, and missing keys give empty strings and 0.
        val orig = parse(e.original)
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
            sourceKind = kind,
            sourceRefId = finalBookId,
            summary = orig.str("review"),
            keywords = orig.str("keywords"),
            importance = orig.int("importance"),
        )
    }

    /** 把服务器下发的公告快照合并进 room，已不在快照里的本地公告剔除。 */
    suspend fun cacheServerNotices(list: List<EventDto>) {
        // An empty snapshot returns before the pruning step, so it never removes local notices.
        if (list.isEmpty()) return
        val now = System.currentTimeMillis()
        // Ids in this set survive the notice-prefix pruning at the end.
        val seen = list.map { it.eventId }.toSet()
        list.forEach { dto ->
            val old = eventDao.byId(dto.eventId)
            // Server rows are written clean with lastSyncedAt set to now. The server's deleted
            // flag is copied into sync, so a notice the server marks deleted stays as a flagged
            // row instead of being removed.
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
                    // Cached under the user who fetched them, so the observed list, kept per owner, holds them.
                    ownerId = currentUserId,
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
        // The caller passes a plain prefix and the % wildcard is added here. For note-n1- every
        // event of note n1 is removed.
        eventDao.deleteByPrefix("$prefix%")
    }

    /**
     * Splits channel text into a kind and a reference. A one-entry JSON object gives its key
     * and primitive value, a JSON primitive gives its content; anything else is kept whole.
     */
    private fun channelKindRef(channelText: String): Pair<String, String> {
        // The trimmed text is parsed. A parse failure falls to the last branch, which keeps the
        // untrimmed text as the kind.
        val parsed = runCatching { Json.parseToJsonElement(channelText.trim()) }.getOrNull()
        return when {
            parsed is JsonObject -> {
                // Only the first entry is used. An empty object gives an empty kind, and a value
                // that is not a primitive gives an empty reference.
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
        // and dirty, made inactive so the observed list drops it, and stamped with the current
        // time. An unknown id returns without change.
        eventDao.upsert(e.copy(active = false, sync = e.sync.copy(version = e.sync.version + 1, deleted = true, dirty = true,
            updatedAt = now, pendingOp = "delete")))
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
        // Counts only the rows changed in this pass.
        var n = 0
        for (e in eventDao.allOnce()) {
            if (!e.active || e.sync.deleted) continue
            // Parses the timeline the same way toEvent does, skipping values that are not
            // primitives.
            val tl = parse(e.timeline).mapNotNull { (l, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { com.fenranix.app.data.model.TimelinePoint(l, it) } }
            val last = latestEpoch(tl)
            // Only active changes; sync is copied unchanged, so the row is neither marked dirty
            // nor given a new version. Example: a timeline whose latest parseable time is an hour
            // before now is deactivated, while one with no parseable time stays active.
            if (last != null && last < now) { eventDao.upsert(e.copy(active = false)); n++ }
        }
        return n
    }

    /**
     * The tier is stored in memberId as the lowercase enum name, which tierOf reads back. Gender,
     * birth date, major and email are filled with fixed values that toAdminUser does not read.
     */
    private suspend fun saveAdminUser(m: AdminUser) {
        val tier = m.tier.name.lowercase()
        userDao.upsert(UserEntity(
            id = m.id, ahead = "", memberId = tier,
            name = m.name, gender = "M", birthDate = "1970-01-01",
            major = "", email = "{}",
            studentNo = m.sid, college = m.college,
            courses = JsonArray(m.courses.map { JsonPrimitive(it) }).toString(),
            accountRole = m.role, status = m.status,
        ))
    }

    /**
     * A null accountRole falls back to the default role string, and a missing or corrupt courses
     * column gives no courses.
     */
    private fun toAdminUser(e: UserEntity) = AdminUser(
        id = e.id, name = e.name, sid = e.studentNo, college = e.college,
        role = e.accountRole ?: "学生", tier = tierOf(e.memberId), status = e.status,
        courses = runCatching { Json.parseToJsonElement(e.courses ?: "[]") as? JsonArray }.getOrNull()
            ?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
    )

    /**
     * Matching ignores case, so PLUS and plus both map to PLUS, and anything unrecognised,
     * including an empty string, becomes FREE.
     */
    private fun tierOf(s: String) = when (s.lowercase()) {
        "plus" -> MembershipTier.PLUS; "pro" -> MembershipTier.PRO; else -> MembershipTier.FREE
    }

    /**
     * Writes one object with an available flag that avail reads back. Example: false is stored as
     * {"available":false} and avail reads it as false.
     */
    private fun featureJson(available: Boolean) = buildJsonObject { put("available", available) }.toString()

    // A missing or non-boolean "available" counts as available.
    private fun avail(raw: String?) = parse(raw)["available"]?.jsonPrimitive?.booleanOrNull != false

    /**
     * Booleans, Ints and Longs keep their JSON types. Any other value, Strings included, goes
     * through toString, so a Double becomes text and must be read back with str. Example:
     * obj("heart" to 3, "orig" to "9") gives {"heart":3,"orig":"9"}.
     */
    private fun obj(vararg p: Pair<String, Any>): String = buildJsonObject {
        p.forEach { (k, v) ->
            when (v) {
                is Boolean -> put(k, v); is Int -> put(k, v)
                is Long -> put(k, v); else -> put(k, v.toString())
            }
        }
    }.toString()

    /**
     * Null, unparseable text and valid JSON that is not an object all give an empty object, so
     * every reader falls back to its default instead of failing.
     */
    private fun parse(s: String?): JsonObject {
        if (s == null) return JsonObject(emptyMap())
        return runCatching { Json.parseToJsonElement(s).jsonObject }.getOrElse { JsonObject(emptyMap()) }
    }
    /**
     * A missing key or a JSON null gives the default. A key holding an object or array makes
     * jsonPrimitive throw, so these readers expect primitive values.
     */
    private fun str(o: JsonObject, k: String, d: String = "") = o[k]?.jsonPrimitive?.contentOrNull ?: d
    private fun bool(o: JsonObject, k: String, d: Boolean = false) = o[k]?.jsonPrimitive?.booleanOrNull ?: d
    private fun int(o: JsonObject, k: String, d: Int = 0) = o[k]?.jsonPrimitive?.intOrNull ?: d
    /**
     * The stored value must be an integer, quoted or not. A fractional or non-numeric value gives
     * the default.
     */
    private fun long(o: JsonObject, k: String, d: Long = 0) = o[k]?.jsonPrimitive?.longOrNull ?: d
    /**
     * Non-string primitives such as numbers are kept as their text, and JSON nulls are dropped.
     */
    private fun strList(o: JsonObject, k: String) = (o[k] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
    private fun boolList(o: JsonObject, k: String) = (o[k] as? JsonArray)?.mapNotNull { it.jsonPrimitive.booleanOrNull } ?: emptyList()

    // The same readers as receivers, as the mappers above call them.
    @JvmName("strOf") private fun JsonObject.str(key: String, fallback: String = "") = str(this, key, fallback)
    /**
     * JvmName stops these receiver forms from clashing on the JVM with the two-argument helpers
     * above, which compile to the same parameter lists.
     */
    @JvmName("intOf") private fun JsonObject.int(key: String, fallback: Int = 0) = int(this, key, fallback)
    @JvmName("boolOf") private fun JsonObject.bool(key: String, fallback: Boolean = false) = bool(this, key, fallback)
    @JvmName("longOf") private fun JsonObject.long(key: String, fallback: Long = 0) = long(this, key, fallback)
    /**
     * Works like the long reader but requires a fallback, and its distinct name needs no JvmName.
     */
    private fun JsonObject.long_(key: String, fallback: Long) = long(this, key, fallback)
    @JvmName("strListOf") private fun JsonObject.strList(key: String) = strList(this, key)
}
