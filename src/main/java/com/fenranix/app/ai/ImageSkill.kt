/*
 * Classifies a message as an image-generation request entirely locally and extracts the part worth
 * drawing. matches accepts any strong phrase at once; otherwise it needs both a noun and a verb.
 * extractPrompt does not depend on matches and strips one leading command phrase.
 */
package com.fenranix.app.ai

// 解析用户语句是否是「生成图片」请求。纯本地判断，无需联网。
object ImageSkill {

    // 强触发词（出现即判定为生图请求）
    private val STRONG = listOf(
        "画一", "画个", "画张", "画幅", "生成图", "生成一张", "生成图片",
        "画图", "draw ", "generate image", "generate an image", "image of",
        "画画", "做张图", "做一张图"
    )

    // 名词：图片相关
    private val NOUN = listOf("图片", "海报", "插画", "壁纸", "logo", "图标",
        "封面", "示意图", "图像", "picture", "poster", "wallpaper")

    // 动作词：画 / 生成 / 做 / 设计
    private val VERB = listOf("画", "生成", "做", "设计", "draw", "generate", "create", "make")

    fun matches(text: String): Boolean {
        val q = text.trim().lowercase()
        if (q.isBlank()) return false
        // 强触发：直接命中即可
        if (STRONG.any { q.contains(it.lowercase()) }) return true
        // 弱触发：动作词 + 名词 同时出现
        val hasNoun = NOUN.any { q.contains(it.lowercase()) }
        val hasVerb = VERB.any { q.contains(it.lowercase()) }
        // Single-character verbs make this loose: "做个logo" passes via "做" plus "logo".
        return hasNoun && hasVerb
    }

    // 从用户语句中抽取真正要画的内容，去掉「帮我画/生成一张图片」这类引导语。
    fun extractPrompt(text: String): String {
        var s = text.trim()
        val leads = listOf(
            "帮我画", "帮我生成", "给我画", "给我生成", "请画", "请生成",
            "画一张", "画一幅", "画个", "画张", "画幅", "生成一张图片",
            "生成一张图", "生成图片", "生成图像", "生成图", "画图", "画",
            "生成", "帮我做一张", "做一张", "做张图",
            "draw a", "draw an", "draw", "generate an image of",
            "generate image of", "generate", "create an image of"
        )
        // 按长度倒序，优先剥最长前缀
        for (lead in leads.sortedByDescending { it.length }) {
            val idx = s.lowercase().indexOf(lead.lowercase())
            // The lead may start at index 0 to 3, so a short prefix such as "请" before "帮我画" is
            // still removed.
            if (idx in 0..3) {
                // "画个：小狗" becomes "：小狗" and then "小狗" once the separators are trimmed.
                s = s.substring(idx + lead.length).trimStart('的', '：', ':', '，', ',', ' ')
                break
            }
        }
        // "画图" strips to nothing, so the original trimmed text is returned.
        return s.ifBlank { text.trim() }
    }
}
