/*
 * Persists AI chat conversations as one JSON file per conversation, in a per-user folder or a
 * shared "ai" folder when the user id is blank. save overwrites a whole file, load parses one
 * back, and list turns every file into summary metadata, newest update first. The id from newId is
 * also the file name, so save, load and delete must be given the same id.
 */
package com.fenranix.app.data.local

import android.content.Context
import com.fenranix.app.data.model.AiChatMessage
import com.fenranix.app.data.model.AiConversation
import com.fenranix.app.data.model.AiConversationMeta
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File
import java.util.UUID

/**
 * AI 对话的本地多会话存储：每个会话一个 JSON 文件。
 */
class ConversationStore(context: Context, userId: String = "") {
    /**
     * The folder is created on construction so later writes never hit a missing directory, and
     * mkdirs also builds the intermediate user folders.
     */
    private val dir = File(context.filesDir, if (userId.isBlank()) "ai" else "u/$userId/ai").apply { if (!exists()) mkdirs() }
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; prettyPrint = false }

    fun newId(): String = "conv-${UUID.randomUUID()}"

    private fun file(id: String) = File(dir, "$id.json")

    /**
     * Each file is parsed on its own and any exception drops only that entry, while a null
     * listFiles result yields an empty list.
     */
    fun list(): List<AiConversationMeta> = (dir.listFiles { f -> f.extension == "json" } ?: emptyArray())
        .mapNotNull { runCatching { toMeta(readObj(it)) }.getOrNull() }
        .sortedByDescending { it.updatedAt }

    fun load(id: String): AiConversation? {
        val f = file(id)
        if (!f.exists()) return null
        return runCatching { toConversation(readObj(f)) }.getOrNull()
    }

    /**
     * The file is replaced on every call, so the conversation passed in must hold the complete
     * message list, not just new messages.
     */
    fun save(c: AiConversation) {
        val obj = buildJsonObject {
            put("id", c.id); put("title", c.title); put("modelId", c.modelId)
            put("createdAt", c.createdAt); put("updatedAt", c.updatedAt)
            put("messages", JsonArray(c.messages.map {
                buildJsonObject { put("role", it.role); put("content", it.content); put("ts", it.ts) }
            }))
        }
        file(c.id).writeText(obj.toString())
    }

    fun delete(id: String) { file(id).delete() }

    private fun readObj(f: File): JsonObject = Json.parseToJsonElement(f.readText()).jsonObject

    private fun toConversation(o: JsonObject) = AiConversation(
        id = str(o, "id"), title = str(o, "title").ifBlank { "未命名对话" }, modelId = str(o, "modelId"),
        createdAt = long(o, "createdAt"), updatedAt = long(o, "updatedAt"),
        messages = (o["messages"] as? JsonArray)?.mapNotNull { e ->
            (e as? JsonObject)?.let { AiChatMessage(str(it, "role"), str(it, "content"), long(it, "ts")) }
        } ?: emptyList(),
    )

    private fun toMeta(o: JsonObject): AiConversationMeta {
        val arr = o["messages"] as? JsonArray
        // The text comes from the first user message: [assistant "Hi", user "Plan trip"] gives
        // "Plan trip", [assistant "Hi"] falls back to "Hi", and no messages give an empty string.
        val first = arr?.firstNotNullOfOrNull { e -> (e as? JsonObject)?.takeIf { str(it, "role") == "user" }?.let { str(it, "content") } }
            ?: (arr?.firstOrNull() as? JsonObject)?.let { str(it, "content") } ?: ""
        return AiConversationMeta(
            id = str(o, "id"),
            title = str(o, "title").ifBlank { first.take(20).ifBlank { "未命名对话" } },
            updatedAt = long(o, "updatedAt"),
            preview = first.replace("\n", " ").take(40),
        )
    }

    /**
     * A missing key or JSON null returns the default, while a nested object or array makes
     * jsonPrimitive throw, which list and load catch.
     */
    private fun str(o: JsonObject, k: String, d: String = ""): String = o[k]?.jsonPrimitive?.contentOrNull ?: d
    private fun long(o: JsonObject, k: String, d: Long = 0L): Long = o[k]?.jsonPrimitive?.longOrNull ?: d
}
