/*
 * Exposes the one preferences DataStore named "ai_config". Resolving it through applicationContext
 * gives every caller the same instance, whatever Context it passes.
 */
package com.fenranix.app.ai

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** AI 配置的专属 DataStore（进程内唯一）——见 [AiConfigStore]。 */
private val Context.aiPrefsStore by preferencesDataStore(name = "ai_config")

fun getAiDataStore(context: Context): DataStore<Preferences> = context.applicationContext.aiPrefsStore
