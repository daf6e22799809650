/*
 * Reads every .json file in the i18n assets folder into a LangPack keyed by language code, then
 * builds a Strings lookup from a chosen pack plus the zh pack. loadPacks makes the map that
 * strings reads. A file that cannot be read or parsed is dropped, and an unlistable folder gives
 * an empty map.
 */
package com.fenranix.app.data.i18n

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Loads language packs (assets/i18n/<lang>.json). A pack that fails to parse
 * is skipped.
 */
object I18n {
    const val FALLBACK = "zh"

    private val json = Json { ignoreUnknownKeys = true }

    fun loadPacks(context: Context): Map<String, LangPack> {
        val names = runCatching { context.assets.list("i18n") }.getOrNull() ?: return emptyMap()
        return names
            .filter { it.endsWith(".json") }
            .sorted()
            .mapNotNull { file ->
                runCatching {
                    val text = context.assets.open("i18n/$file")
                        .bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val root = json.parseToJsonElement(text).jsonObject
                    val meta = root["_meta"] as? JsonObject
                    // Without a _meta code the file name is used, so en.json becomes en; if two
                    // files share a code, toMap keeps the later one in sorted order.
                    val code = meta?.get("code")?.jsonPrimitive?.contentOrNull
                        ?: file.removeSuffix(".json")
                    val name = meta?.get("name")?.jsonPrimitive?.contentOrNull ?: code
                    val strings = root
                        .filterKeys { it != "_meta" }
                        .mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }
                        .toMap()
                    code to LangPack(code, name, strings)
                }.getOrNull()
            }
            .toMap()
    }

    /** Active locale strings with the zh pack as fallback. */
    fun strings(packs: Map<String, LangPack>, locale: String): Strings {
        val fallback = packs[FALLBACK]?.strings ?: emptyMap()
        val current = packs[locale]?.strings ?: fallback
        return Strings(current, fallback)
    }
}
