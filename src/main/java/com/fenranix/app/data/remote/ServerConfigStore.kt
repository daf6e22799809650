/*
 * Stores a server base URL and an enabled flag in a preferences DataStore. Each value is exposed
 * as a Flow that reports the companion default until a setter writes one.
 */
package com.fenranix.app.data.remote

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * This top-level delegate gives all ServerConfigStore instances the same "server_config"
 * DataStore.
 */
private val Context.serverDataStore by preferencesDataStore(name = "server_config")

class ServerConfigStore(private val context: Context) {
    companion object {
        val DEFAULT_BASE_URL = "https://test.config-host.example:53302"
        const val DEFAULT_ENABLED = true

        private val KEY_BASE_URL = stringPreferencesKey("base_url")
        private val KEY_ENABLED = booleanPreferencesKey("enabled")
    }

    // Emits on every DataStore change, including edits to the enabled key, so the same URL can be
    // emitted again.
    val baseUrlFlow: Flow<String> = context.serverDataStore.data.map { prefs ->
        prefs[KEY_BASE_URL] ?: DEFAULT_BASE_URL
    }

    val enabledFlow: Flow<Boolean> = context.serverDataStore.data.map { prefs ->
        prefs[KEY_ENABLED] ?: DEFAULT_ENABLED
    }

    suspend fun setBaseUrl(url: String) {
        context.serverDataStore.edit { it[KEY_BASE_URL] = url }
    }

    suspend fun setEnabled(enabled: Boolean) {
        context.serverDataStore.edit { it[KEY_ENABLED] = enabled }
    }
}
