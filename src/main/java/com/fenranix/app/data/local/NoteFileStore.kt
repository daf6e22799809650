/*
 * Keeps each note's Markdown body in its own file named by note id, under filesDir/notes or
 * filesDir/u/{userId}/notes; read, write and delete all resolve the path through file().
 */
package com.fenranix.app.data.local

import android.content.Context
import java.io.File

/**
 * 将笔记的 Markdown 正文存放在磁盘文件中。
 */
class NoteFileStore(context: Context, userId: String = "") {
    /**
     * userId 为空时使用 notes 目录；否则按 u/{userId}/ 隔离。
     */
    private val base = if (userId.isBlank()) "notes" else "u/$userId/notes"
    private val dir: File = File(context.filesDir, base).apply { if (!exists()) mkdirs() }

    /**
     * The path is relative to filesDir, e.g. userId "u1" and id "a" give "u/u1/notes/a.md".
     */
    fun relPath(id: String) = "$base/$id.md"

    fun file(id: String) = File(dir, "$id.md")

    /**
     * A missing file reads as "", so an absent note looks like an empty one.
     */
    fun read(id: String): String = file(id).let { if (it.exists()) it.readText() else "" }

    fun write(id: String, markdown: String) {
        file(id).writeText(markdown)
    }

    fun delete(id: String) {
        file(id).delete()
    }
}
