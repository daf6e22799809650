package com.fenranix.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * 个人偏好的本地 DataStore Preferences 存储。
 */
internal val Context.profileDataStore: DataStore<Preferences> by preferencesDataStore(name = "profile")
