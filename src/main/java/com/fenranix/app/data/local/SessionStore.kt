/*
 * Keeps the login session as five keys in the session DataStore and exposes it as a Flow. save
 * writes every Session field in one atomic edit, clear removes all entries, and each change makes
 * sessionFlow emit a rebuilt Session.
 */
package com.fenranix.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SessionStore(private val context: Context) {

    private companion object {
        val K_LOGGED = booleanPreferencesKey("logged_in")
        val K_TOKEN  = stringPreferencesKey("token")
        val K_UID    = stringPreferencesKey("user_id")
        val K_ROLE   = stringPreferencesKey("role")
        val K_SCHOOL = stringPreferencesKey("school_id")
    }

    /**
     * Absent keys fall back to defaults, so after clear the flow emits a logged-out Session with
     * empty token and id, role student and school yunlu.
     */
    val sessionFlow: Flow<Session> = context.sessionDataStore.data.map { prefs ->
        Session(
            loggedIn = prefs[K_LOGGED] ?: false,
            token    = prefs[K_TOKEN] ?: "",
            userId   = prefs[K_UID] ?: "",
            role     = prefs[K_ROLE] ?: "student",
            schoolId = prefs[K_SCHOOL] ?: "yunlu"
        )
    }

    /**
     * Returns the preferences as they stand after the edit.
     */
    suspend fun save(s: Session): Preferences =
        context.sessionDataStore.edit { prefs ->
            prefs[K_LOGGED] = s.loggedIn
            prefs[K_TOKEN]  = s.token
            prefs[K_UID]    = s.userId
            prefs[K_ROLE]   = s.role
            prefs[K_SCHOOL] = s.schoolId
        }

    suspend fun clear(): Preferences =
        context.sessionDataStore.edit { it.clear() }
}
