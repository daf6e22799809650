/*
 * Declares the DataStore named session that SessionStore reads and writes through this Context
 * extension.
 */
@file:JvmName("SessionStoreKt")

package com.fenranix.app.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.sessionDataStore by preferencesDataStore(name = "session")
