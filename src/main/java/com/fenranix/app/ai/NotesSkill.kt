/*
 * Builds a short text list of the user's notes for the AI when a message mentions note-related
 * words. matches lowercases the text and checks whether it contains any trigger. context lists at
 * most eight notes, highest order first, each with its title, hashtags and first content line, and
 * returns null when there are no notes.
 */
package com.fenranix.app.ai

import com.fenranix.app.data.model.AppData
import java.time.LocalDateTime

/**
 * AI 技能：笔记。
 *
 * 提供笔记清单（标题 / 标签 / 摘要片段）。
 */
object NotesSkill : AiSkill {
    override val label = "笔记"

    private val TRIGGERS = listOf(
        "笔记", "标签", "草稿", "markdown", "写过", "记的", "笔记本",
    )

    override fun matches(text: String): Boolean {
        // Lowercasing lets "Markdown" or "MARKDOWN" match the trigger "markdown".
        val t = text.lowercase()
        return TRIGGERS.any { it in t }
    }

    override fun context(data: AppData, now: LocalDateTime): String? {
        val notes = data.notes
        if (notes.isEmpty()) return null
        // 按 order 降序，最多前 8 条
        return notes.sortedByDescending { it.order }.take(8).joinToString("\n") { n ->
            val tags = if (n.tags.isEmpty()) "" else " ${n.tags.joinToString("") { "#$it" }}"
            // Takes the first line that is not blank after stripping Markdown markers from its
            // ends, so "## Plan" becomes "Plan", then cuts it to 40 characters.
            val preview = n.body.lineSequence().map { it.trim().trim('#', '-', '*', '>', ' ') }
                .firstOrNull { it.isNotBlank() }?.take(40) ?: ""
            val snippet = if (preview.isBlank()) "" else " · $preview"
            "- 「${n.title.take(24)}」$tags$snippet"
        } + if (notes.size > 8) "\n…（共 ${notes.size} 条）" else ""
    }
}
