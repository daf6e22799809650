package com.fenranix.app.ai

import com.fenranix.app.data.model.AppData
import java.time.LocalDateTime

/**
 * AI "skill"：针对一类领域问题，从真实数据里抽取要点，作为模型上下文的一部分。
 *
 *  - [matches] 决定用户这句话是否属于本技能的领域；
 *  - [context] 返回与问题相关、经过整理的要点；
 *  - 未命中的技能在 [AiSkills.augment] 中直接跳过。
 *
 * @param label 注入时上下文分节的标题。
 * @param matches 用户消息是否命中本技能领域。
 * @param context 仅在命中后调用，返回待注入的要点，或为 null/空表示无数据可供。
 */
interface AiSkill {
    val label: String
    /**
     * This is called for every skill on each message, so it should be cheap.
     */
    fun matches(text: String): Boolean
    /**
     * Returning null or blank drops this skill's section.
     */
    fun context(data: AppData, now: LocalDateTime): String?
}
