@file:JvmName("SettingsStoreKt")

package com.fenranix.app.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** 用户设置存储（独立于 SessionStore） */
internal val Context.settingsDataStore by preferencesDataStore(name = "user_settings")
