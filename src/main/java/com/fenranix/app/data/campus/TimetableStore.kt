/*
 * Stores each campus's Timetable as a JSON string in a Preferences DataStore, with one string key
 * per schoolId. Reads decode that string and fall back to defaultFor when the key is absent or
 * decoding fails, so callers always get a Timetable, never null. set replaces the whole entry for
 * the timetable's own schoolId.
 */
package com.fenranix.app.data.campus

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.timetableDataStore by preferencesDataStore(name = "timetable")

/** Persists the timetable, keyed by campus (`timetable_<schoolId>`). */
class TimetableStore(private val context: Context) {
    // ignoreUnknownKeys lets stored JSON that has extra fields still decode. encodeDefaults writes
    // default-valued properties as well.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private fun key(schoolId: String) = stringPreferencesKey("timetable_$schoolId")

    // Emits again on every change to the DataStore file, including edits to other campuses' keys.
    fun flow(schoolId: String): Flow<Timetable> =
        context.timetableDataStore.data.map { prefs ->
            prefs[key(schoolId)]?.let { decode(it) } ?: defaultFor(schoolId)
        }

    // Takes one snapshot of the current preferences rather than observing changes.
    suspend fun get(schoolId: String): Timetable =
        context.timetableDataStore.data.first()[key(schoolId)]?.let { decode(it) } ?: defaultFor(schoolId)

    suspend fun set(t: Timetable) {
        context.timetableDataStore.edit { it[key(t.schoolId)] = json.encodeToString(t) }
    }

    // runCatching turns any decode exception into null, which callers replace with the default.
    // The bad stored string is left in place, not rewritten.
    private fun decode(s: String): Timetable? = runCatching { json.decodeFromString<Timetable>(s) }.getOrNull()

    companion object {
        /**
         * Built-in grid of eleven periods (08:00 to 20:40) with a placeholder termStartMonday,
         * used when no timetable is stored for the campus or the stored one can't be decoded.
         */
        fun defaultFor(schoolId: String): Timetable = Timetable(
            schoolId = schoolId,
            termStartMonday = "2026-02-23",
            slots = listOf(
                PeriodSlot(1, "08:00", "08:50"),
                PeriodSlot(2, "08:50", "09:40"),
                PeriodSlot(3, "10:10", "11:00"),
                PeriodSlot(4, "11:00", "11:50"),
                PeriodSlot(5, "12:00", "12:50"),
                PeriodSlot(6, "14:00", "14:50"),
                PeriodSlot(7, "14:50", "15:40"),
                PeriodSlot(8, "16:00", "16:50"),
                PeriodSlot(9, "16:50", "17:40"),
                PeriodSlot(10, "19:00", "19:50"),
                PeriodSlot(11, "19:50", "20:40"),
            ),
        )
    }
}
