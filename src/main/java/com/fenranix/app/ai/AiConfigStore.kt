/*
 * Persists AI settings and per-user token counts in the Preferences DataStore returned by
 * getAiDataStore. Each setting is exposed as a Flow that maps the current preferences to the
 * stored value or a fixed fallback, so an absent key never surfaces as null. Each setting has a
 * suspend setter that edits only its own key. Token usage sits under a key derived from the user
 * id. addTokens reads and writes within one edit transaction, while tokensUsed reads a single
 * snapshot.
 */
package com.fenranix.app.ai

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * AI 页的用户可调配置。
 *
 * - engine     : 推理引擎（默认 "local"）；
 * - modelUrl   : 端侧模型文件 URL（LiteRT `.litertlm`）；
 * - token      : HuggingFace 访问令牌（默认空串）；
 */
class AiConfigStore(private val context: Context) {

    companion object {
        // 端侧默认模型：Gemma 4 E2B IT（LiteRT-LM 格式）。
        const val DEFAULT_MODEL_URL = "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm"
        // 端侧内置默认模型的固定 id（selected_model 的默认值）。
        const val BUILTIN_LOCAL_ID = "ais-gemma-4e2b"

        // 内置默认模型的文件名、字节大小与显示名。
        const val DEFAULT_MODEL_FILE = "gemma-4-E2B-it.litertlm"
        const val DEFAULT_MODEL_SIZE = 2_588_147_712L
        const val DEFAULT_MODEL_NAME = "Gemma 4 E2B · 端侧"

        private val KEY_ENGINE      = stringPreferencesKey("engine")
        private val KEY_MODEL_URL   = stringPreferencesKey("model_url")
        private val KEY_TOKEN       = stringPreferencesKey("hf_token")
        private val KEY_CLOUD_MODEL = stringPreferencesKey("cloud_model")
        private val KEY_SELECTED    = stringPreferencesKey("selected_model")

        // token 用量键：用户 id 为空白时用通用键。
        private fun tokensKey(userId: String): Preferences.Key<Long> =
            longPreferencesKey(if (userId.isBlank()) "tokens_used" else "tokens_used_$userId")
    }

    /**
     * Each flow emits again whenever the DataStore changes. A key never written yields its
     * default, so selectedModelFlow emits BUILTIN_LOCAL_ID until setSelectedModel is called.
     */
    val engineFlow: Flow<String>      = getAiDataStore(context).data.map { it[KEY_ENGINE] ?: "local" }
    val modelUrlFlow: Flow<String>    = getAiDataStore(context).data.map { it[KEY_MODEL_URL] ?: DEFAULT_MODEL_URL }
    val tokenFlow: Flow<String>       = getAiDataStore(context).data.map { it[KEY_TOKEN] ?: "" }
    val cloudModelFlow: Flow<String>  = getAiDataStore(context).data.map { it[KEY_CLOUD_MODEL] ?: "fusion-cloud" }
    val selectedModelFlow: Flow<String> = getAiDataStore(context).data.map { it[KEY_SELECTED] ?: BUILTIN_LOCAL_ID }

    /**
     * Each setter returns the Preferences snapshot as it stands after its edit.
     */
    suspend fun setEngine(v: String): Preferences =
        getAiDataStore(context).edit { it[KEY_ENGINE] = v }

    suspend fun setModelUrl(v: String): Preferences =
        getAiDataStore(context).edit { it[KEY_MODEL_URL] = v }

    suspend fun setToken(v: String): Preferences =
        getAiDataStore(context).edit { it[KEY_TOKEN] = v }

    suspend fun setCloudModel(v: String): Preferences =
        getAiDataStore(context).edit { it[KEY_CLOUD_MODEL] = v }

    suspend fun setSelectedModel(v: String): Preferences =
        getAiDataStore(context).edit { it[KEY_SELECTED] = v }

    /** 该用户已用 token 数；无记录时为 0。 */
    suspend fun tokensUsed(userId: String): Long = getAiDataStore(context).data.first()[tokensKey(userId)] ?: 0L

    /** 把 n 累加到该用户的 token 用量。 */
    suspend fun addTokens(userId: String, n: Long): Preferences =
        getAiDataStore(context).edit { prefs ->
            val k = tokensKey(userId)
            // The read and the write share one edit block, so DataStore serializes concurrent
            // calls and no increment is lost. For example, a stored 100 plus n = 20 gives 120, and
            // a missing entry starts from 0.
            prefs[k] = (prefs[k] ?: 0L) + n
        }
}
