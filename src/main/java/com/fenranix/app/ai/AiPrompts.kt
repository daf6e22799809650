/*
 * Builds prompt strings for a language model from notes, notices, course details and second-hand
 * listings; every function only concatenates text and never calls the model. Long user text is cut
 * with take before it is inserted: 4000 characters for notes, 3000 for notice bodies, 3500 for
 * course transcripts and 800 for listing drafts. The four course prompts share courseHead, which
 * puts title, teacher and lecture on one line after the instruction. marketDescribe differs from
 * the others by skipping blank fields instead of always writing them.
 */
package com.fenranix.app.ai

/**
 * AI 复用的提示词模板。
 */
object AiPrompts {

    /** 笔记结构化整理：保持原意、不新增事实、修正错别字与标点、保留待办项。 */
    fun noteOrganize(body: String): String =
        "你是中文笔记整理助手。请把下面这则笔记整理排版：保持原意、不新增事实，用 Markdown 组织结构" +
            "（合适的标题、列表、加粗重点），修正错别字与标点，保留原有的待办项（如 `- [ ]`）。" +
            "只输出整理后的 Markdown 正文，不要任何解释。\n\n笔记原文：\n${body.take(4000)}"

    /** 通知提炼：分点列出关键信息，并给出一句话摘要。 */
    fun noticeRefine(title: String, body: String): String =
        "你是校园通知提炼助手。请把下面这则通知提炼为要点：用简短分点列出关键信息" +
            "（时间 / 地点 / 对象 / 需办事项 / 截止时间，缺项可省略），最后用「📌 一句话：」给出一句话摘要。" +
            "只输出提炼结果，不要复述原文。\n\n标题：$title\n正文：\n${body.take(3000)}"

    // ---- 课程 ----

    private fun courseHead(title: String, teacher: String, lecture: String) =
        "课程：$title（讲师：$teacher；本讲：$lecture）。"

    /** 课程总结：生成 Markdown 结构化复习笔记，可附课堂转写。 */
    fun courseSummary(title: String, teacher: String, lecture: String, transcript: String = ""): String =
        "你是课程学习助手。请基于以下信息生成一份**结构化的中文复习笔记**（Markdown：## 概述 / ## 重点 / ## 小结），便于考前复习。只输出 Markdown。\n" +
            courseHead(title, teacher, lecture) +
            (if (transcript.isBlank()) "" else "\n课堂转写（可能不完整，请据此提炼）：\n${transcript.take(3500)}")

    /** 自测题：生成 5 道中文自测题与参考答案。 */
    fun courseQuiz(title: String, teacher: String, lecture: String): String =
        "你是出题助手。请基于课程内容生成 5 道中文自测题，覆盖核心概念，每题后另起一行给出参考答案（以「答：」开头）。只输出题目与答案。\n" +
            courseHead(title, teacher, lecture)

    /** 重点提取：分点重点知识点。 */
    fun courseHighlight(title: String, teacher: String, lecture: String): String =
        "你是学习助手。请列出本讲的重点知识点，用分点列表，**加粗**关键术语，简明扼要。只输出重点列表。\n" +
            courseHead(title, teacher, lecture)

    /** 翻译：输出英文精简版。 */
    fun courseTranslate(title: String, teacher: String, lecture: String): String =
        "You are a translation assistant. Summarize this course lecture's key points and translate them into clear English, keeping technical terms accurate. Output English only.\n" +
            courseHead(title, teacher, lecture)

    // ---- 二手闲置 ----

    /**
     * AI 生成商品描述：要点式 Markdown，避免编造；空白的字段不写入提示词。
     */
    fun marketDescribe(
        title: String,
        condition: String,
        price: String,
        origPrice: String,
        tradeMethod: String,
        draft: String,
    ): String = buildString {
        append("你是二手闲置交易的文案助手。请为下面这件校园二手商品写一段**简洁、真诚、有卖点**的中文描述，")
        append("用 Markdown：先一句话亮点，再用 3-5 个要点列出成色/配件/可否小刀/交易方式等。")
        append("不要编造不存在的信息，不要输出标题或解释，只输出描述正文。\n")
        append("商品名称：$title\n")
        // Condition, price and trade method lines are written only when non-blank, so the model
        // sees no empty label to fill in.
        if (condition.isNotBlank()) append("成色：$condition\n")
        // The original price appears only inside a non-blank price line: with price 50 and
        // origPrice 80 the line reads ¥50（原价 ¥80）, while a blank price drops both values.
        if (price.isNotBlank()) append("售价：¥$price${if (origPrice.isNotBlank()) "（原价 ¥$origPrice）" else ""}\n")
        if (tradeMethod.isNotBlank()) append("交易方式：$tradeMethod\n")
        if (draft.isNotBlank()) append("卖家草稿（请据此润色扩写）：\n${draft.take(800)}")
    }
}
