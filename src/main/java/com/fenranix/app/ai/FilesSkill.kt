/*
 * Decides whether a user message is about stored files and, if so, builds a short text listing of
 * the user's files from AppData. matches is a cheap lowercase substring check against the trigger
 * words; context returns null when there are no files, otherwise at most 15 lines plus a total
 * count.
 */
package com.fenranix.app.ai

import com.fenranix.app.data.model.AppData
import com.fenranix.app.data.model.FileKind
import java.time.LocalDateTime

// Skill: 云盘 / 文件。
object FilesSkill : AiSkill {
    override val label = "云盘"
    private val TRIGGERS = listOf("文件", "资料", "云盘", "文档", "pdf", "下载", "上传", "找文件", "附件")

    /**
     * Lowercasing only affects Latin triggers, so "PDF" matches "pdf".
     */
    override fun matches(text: String): Boolean {
        val q = text.lowercase()
        return TRIGGERS.any { q.contains(it) }
    }

    override fun context(data: AppData, now: LocalDateTime): String? {
        val files = data.files
        if (files.isEmpty()) return null
        val lines = files.take(15).joinToString("\n") { f ->
            val kind = when (f.kind) {
                FileKind.FOLDER -> "文件夹"
                FileKind.PDF -> "PDF"
                FileKind.IMAGE -> "图片"
                FileKind.DOC -> "文档"
            }
            "- [$kind] ${f.name.take(28)}" + if (f.kind != FileKind.FOLDER && f.meta.isNotBlank()) " (${f.meta})" else ""
        }
        // With 20 files, 15 lines are listed and a final line reports 20 items in total.
        val more = if (files.size > 15) "\n…（共 ${files.size} 项）" else ""
        return "$lines$more"
    }
}
