package com.fenranix.app.data.local

import android.content.Context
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
import com.fenranix.app.data.model.AiModel
import com.fenranix.app.data.model.SampleData

class LocalStore(private val context: Context) {

    /**
     * All DAOs below are taken from this one database at construction.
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
         * Only setUser changes the id, which keeps it in step with noteFiles.
         */
        private set

    /**
     * Built from the initial currentUserId before any setUser call, so note files are read and
     * written under that id until setUser replaces this store.
     */
    private var noteFiles: NoteFileStore = NoteFileStore(context, currentUserId)

    /** Point the store and its note file store at the signed-in user. */
    fun setUser(userId: String) {
        currentUserId = userId
        // A new NoteFileStore is built rather than the old one changed, so a store handed out
        // earlier keeps pointing at the previous user.
        noteFiles = NoteFileStore(context, userId)
    }

    /**
     * Each table is checked and seeded on its own: a table that already has any rows is left as it
     * is, so removed sample schools or built-in models come back only once that table is empty.
     */
    suspend fun seedIfEmpty() {
        if (schoolDao.count() == 0) {
            SampleData.schools.forEach { saveSchool(it) }
        }
        if (aisDao.count() == 0) {
            // Seed the built-in AI engines
            builtinAiModels().forEach { upsertAiModel(it) }
        }
    }

    /**
     * These fixed ids let later code find the built-in engines.
     */
    private fun builtinAiModels(): List<AiModel> = listOf(
        AiModel(
            id = "ais-gemma-4e2b",
            provider = "Google",
            modelName = "Gemma 4 E2B · 端侧",
            category = "local",
            file = "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm",
            size = 2588147712L,
            active = true
        ),
        AiModel(
            id = "aip-fusion-cloud",
            provider = "Fusion",
            modelName = "deepseek-ai/DeepSeek-V3.2",
            category = "api",
            infer = "",
            active = true
        ),
        AiModel(
            id = "aip-dalle3",
            provider = "OpenAI",
            modelName = "dall-e-3",
            category = "api",
            active = true,
            defaultEndpointKind = "image",
        )
    )
}
