/*
 * Persists the app's user settings in a Preferences DataStore and exposes them as a live
 * UserSettings stream. settingsFlow maps each stored key onto one field and takes the default from
 * a fresh UserSettings() for any key not yet written, while save writes every field back in one
 * edit. List and set fields are stored as comma-joined strings and split back on read. A tutorial
 * flag and per-user favorites and used gift cards are kept beside the settings but are read only
 * as one-shot snapshots.
 */
package com.fenranix.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.fenranix.app.data.model.UserSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SettingsStore(private val context: Context) {

    /* ============================================================
     *  Real-time read
     * ============================================================ */

    val settingsFlow: Flow<UserSettings> = context.settingsDataStore.data.map { p ->
        val d = UserSettings()
        // A key that is present wins over the default even when it holds an empty list: an empty
        // tabOrder is saved as "", split gives [""], and the blank filter leaves [], so the
        // default tabOrder is not restored.
        UserSettings(
            locale = p[K_LOCALE] ?: d.locale,
            darkMode = p[K_DARK] ?: d.darkMode,
            paletteId = p[K_PALETTE] ?: d.paletteId,
            islandEnabled = p[K_ISLAND] ?: d.islandEnabled,
            tabOrder = p[K_TAB_ORDER]?.split(",")?.filter { it.isNotBlank() } ?: d.tabOrder,
            hiddenTabs = p[K_HIDDEN_TABS]?.split(",")?.filter { it.isNotBlank() }?.toSet() ?: d.hiddenTabs,
            defaultTab = p[K_DEFAULT_TAB] ?: d.defaultTab,
            notifyClass = p[K_N_CLASS] ?: d.notifyClass,
            notifyDdl = p[K_N_DDL] ?: d.notifyDdl,
            notifyTodo = p[K_N_TODO] ?: d.notifyTodo,
            notifySchool = p[K_N_SCHOOL] ?: d.notifySchool,
            notifyMarket = p[K_N_MARKET] ?: d.notifyMarket,
            notifyAi = p[K_N_AI] ?: d.notifyAi,
            dndEnabled = p[K_DND] ?: d.dndEnabled,
            dndStart = p[K_DND_START] ?: d.dndStart,
            dndEnd = p[K_DND_END] ?: d.dndEnd,
            privShowCollege = p[K_PRIV_COLLEGE] ?: d.privShowCollege,
            privProfileVisible = p[K_PRIV_VISIBLE] ?: d.privProfileVisible,
            labEdgeBack = p[K_LAB_EDGE] ?: d.labEdgeBack,
            labImmersiveStream = p[K_LAB_IMMERSE] ?: d.labImmersiveStream,
            devShowFps = p[K_DEV_FPS] ?: d.devShowFps,
        )
    }

    /* ============================================================
     *  Snapshot reads (one-shot suspend)
     * ============================================================ */

    suspend fun tutorialSeen(): Boolean = context.settingsDataStore.data.first()[K_TUTORIAL] ?: false
    /**
     * Only the tutorial key is written here, so every other stored setting stays unchanged.
     */
    suspend fun setTutorialSeen(v: Boolean) {
        context.settingsDataStore.edit { it[K_TUTORIAL] = v }
    }

    /** Per-user favorites / used gift cards. */
    suspend fun userPrefs(userId: String): Pair<List<String>, List<String>> {
        // A blank id returns two empty lists without reading the store at all.
        if (userId.isBlank()) return emptyList<String>() to emptyList()
        // first() takes a single snapshot, so later writes are not seen by this call.
        val p = context.settingsDataStore.data.first()
        val fav = p[favKey(userId)]?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
        val cards = p[cardsKey(userId)]?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
        return fav to cards
    }

    /**
     * Lists are joined with commas, matching the split in userPrefs, so ["a","b"] is stored as
     * "a,b" and read back as ["a","b"].
     */
    suspend fun saveUserPrefs(userId: String, favoriteMarketIds: List<String>, usedGiftCards: List<String>) {
        // A blank id writes nothing, so no keys ending in a bare underscore are ever created.
        if (userId.isBlank()) return
        // Both keys change in one edit, so a reader sees either both old lists or both new ones.
        context.settingsDataStore.edit {
            it[favKey(userId)] = favoriteMarketIds.joinToString(",")
            it[cardsKey(userId)] = usedGiftCards.joinToString(",")
        }
    }

    /**
     * Each user gets separate keys by suffixing the id, so uid "u1" maps to
     * "favorite_market_ids_u1".
     */
    private fun favKey(uid: String) = stringPreferencesKey("favorite_market_ids_$uid")
    private fun cardsKey(uid: String) = stringPreferencesKey("used_gift_cards_$uid")

    /**
     * Every UserSettings field is overwritten in one edit, so a caller must pass a complete
     * object, usually a copy of the latest settingsFlow value, or fields it did not set are
     * replaced by whatever the object holds.
     */
    suspend fun save(s: UserSettings) {
        context.settingsDataStore.edit {
            it[K_LOCALE] = s.locale
            it[K_DARK] = s.darkMode
            it[K_PALETTE] = s.paletteId
            it[K_ISLAND] = s.islandEnabled
            it[K_TAB_ORDER] = s.tabOrder.joinToString(",")
            it[K_HIDDEN_TABS] = s.hiddenTabs.joinToString(",")
            it[K_DEFAULT_TAB] = s.defaultTab
            it[K_N_CLASS] = s.notifyClass
            it[K_N_DDL] = s.notifyDdl
            it[K_N_TODO] = s.notifyTodo
            it[K_N_SCHOOL] = s.notifySchool
            it[K_N_MARKET] = s.notifyMarket
            it[K_N_AI] = s.notifyAi
            it[K_DND] = s.dndEnabled
            it[K_DND_START] = s.dndStart
            it[K_DND_END] = s.dndEnd
            it[K_PRIV_COLLEGE] = s.privShowCollege
            it[K_PRIV_VISIBLE] = s.privProfileVisible
            it[K_LAB_EDGE] = s.labEdgeBack
            it[K_LAB_IMMERSE] = s.labImmersiveStream
            it[K_DEV_FPS] = s.devShowFps
        }
    }

    /**
     * The string names are what is stored on disk; renaming one leaves the old value orphaned and
     * the field reads back as its default.
     */
    companion object {
        val K_LOCALE = stringPreferencesKey("locale")
        val K_DARK = booleanPreferencesKey("dark_mode")
        val K_PALETTE = stringPreferencesKey("palette_id")
        val K_ISLAND = booleanPreferencesKey("island_enabled")
        val K_TAB_ORDER = stringPreferencesKey("tab_order")
        val K_HIDDEN_TABS = stringPreferencesKey("hidden_tabs")
        val K_DEFAULT_TAB = stringPreferencesKey("default_tab")

        val K_N_CLASS = booleanPreferencesKey("notify_class")
        val K_N_DDL = booleanPreferencesKey("notify_ddl")
        val K_N_TODO = booleanPreferencesKey("notify_todo")
        val K_N_SCHOOL = booleanPreferencesKey("notify_school")
        val K_N_MARKET = booleanPreferencesKey("notify_market")
        val K_N_AI = booleanPreferencesKey("notify_ai")
        val K_DND = booleanPreferencesKey("dnd_enabled")
        val K_DND_START = stringPreferencesKey("dnd_start")
        val K_DND_END = stringPreferencesKey("dnd_end")

        val K_PRIV_COLLEGE = booleanPreferencesKey("priv_show_college")
        val K_PRIV_VISIBLE = booleanPreferencesKey("priv_profile_visible")

        val K_LAB_EDGE = booleanPreferencesKey("lab_edge_back")
        val K_LAB_IMMERSE = booleanPreferencesKey("lab_immersive_stream")
        val K_DEV_FPS = booleanPreferencesKey("dev_show_fps")
        /**
         * This key is not part of UserSettings and is read and written only through tutorialSeen
         * and setTutorialSeen.
         */
        val K_TUTORIAL = booleanPreferencesKey("tutorial_seen")
    }
}
