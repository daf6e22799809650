/*
 * Prepends data from matching skills to a user question before it goes to the model. augment keeps
 * the skills whose matches accepts the text, calls context on each of them, drops null or blank
 * results, clips the rest and keeps the first MAX_SECTIONS; if none are left, the question is
 * returned unchanged.
 */
package com.fenranix.app.ai

import com.fenranix.app.data.model.AppData
import java.time.LocalDateTime

/**
 * 技能处理器：为给定问题按需注入相关技能上下文，让 AI 给出基于真实数据的回答。
 *
 * 只有 [AiSkill.matches] 命中的技能才会调用它的 [AiSkill.context]。
 * 单个技能的上下文被截断，分节总数也有限制。
 */
object AiSkills {
    /**
     * List order sets priority: when more than three skills give context, the later ones are
     * dropped.
     */
    private val skills: List<AiSkill> = listOf(
        EventSkill,
        NotesSkill,
        CoursesSkill,
        FilesSkill,
    )

    private const val MAX_SECTIONS = 3
    private const val MAX_SECTION_CHARS = 700

    /**
     * 返回以技能要点为前置的 [userText]（若无相关技能则原样返回）。
     */
    fun augment(userText: String, data: AppData, now: LocalDateTime = LocalDateTime.now()): String {
        val sections = skills.filter { it.matches(userText) }
            .mapNotNull { skill ->
                val context = skill.context(data, now)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // An 850-character context becomes its first 700 characters plus a truncation
                // marker.
                val clipped = if (context.length > MAX_SECTION_CHARS)
                    context.take(MAX_SECTION_CHARS) + "\n…（已截断）" else context
                skill.label to clipped
            }
            .take(MAX_SECTIONS)
        if (sections.isEmpty()) return userText
        return buildString {
            append("参考下面用户的真实数据回答（绝对时间，勿编造不存在的条目）：\n\n")
            for ((label, text) in sections) append("【$label】\n").append(text).append("\n\n")
            append("【现在】")
            append(now.toString().replace('T', ' ')).append('\n')
            if (EventSkill.isActionRequest(userText)) {
                // 操作类请求：附上日程技能的动作协议说明。
                append('\n').append(EventSkill.actionProtocol())
            }
            append("\n【问题】").append(userText)
        }
    }
}
