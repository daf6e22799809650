/*
 * Keeps a per-account list of custom durations in seconds as a JSON integer array, with the file
 * path fixed at construction from userId. presets() rereads and normalizes the file on every call.
 * add and remove each build the new list from presets(), rewrite the whole file, and return the
 * list they computed. All three methods synchronize on the instance, so read-modify-write calls on
 * one instance do not interleave.
 */
package com.fenranix.app.data.local

import android.content.Context
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * 專注時長自訂值儲存區。
 *
 * 跟 [FocusStore] 一樣遵循帳號隔離設計：userId 非空時存於
 * `filesDir/u/<userId>/focus_prefs.json`；空白則回退至共用檔
 * (`filesDir/focus_prefs.json`)。任何 IO / 解析失敗一律當作空清單。
 */
class FocusPrefsStore(context: Context, userId: String = "") {
    /** 依目前帳號取得對應的偏好檔：userId 非空走使用者分區。 */
    private val file = if (userId.isBlank()) {
        File(context.filesDir, "focus_prefs.json")
    } else {
        // mkdirs runs at construction so the later writeText has an existing parent directory, and
        // its result is ignored.
        File(context.filesDir, "u/$userId").apply { mkdirs() }.resolve("focus_prefs.json")
    }
    private val json = Json { ignoreUnknownKeys = true }

    /** 目前儲存的自訂時長（秒），升冪、去重。損毀或讀取失敗視為空清單。 */
    @Synchronized
    fun presets(): List<Int> = runCatching {
        if (!file.exists()) emptyList()
        else json.decodeFromString(ListSerializer(Int.serializer()), file.readText())
    }.getOrDefault(emptyList()).filter { it > 0 }.distinct().sorted()

    /** 新增一筆自訂時長（秒、去重、升冪） */
    @Synchronized
    fun add(sec: Int): List<Int> {
        // A zero or negative value writes nothing and returns the current list.
        if (sec <= 0) return presets()
        val next = (presets() + sec).distinct().sorted()
        // A failed write is swallowed, so the returned list can differ from what the next
        // presets() reads.
        runCatching { file.writeText(json.encodeToString(ListSerializer(Int.serializer()), next)) }
        return next
    }

    /** 移除一筆自訂時長（秒） */
    @Synchronized
    fun remove(sec: Int): List<Int> {
        // Removing an absent value still rewrites the file with the normalized list.
        val next = presets().filter { it != sec }
        runCatching { file.writeText(json.encodeToString(ListSerializer(Int.serializer()), next)) }
        return next
    }
}
