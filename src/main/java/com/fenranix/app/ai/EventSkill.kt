/*
 * Decides whether a chat message is about the user's events, builds a compact event list to inject
 * into the prompt, and later pulls create or delete actions back out of the model's reply. matches
 * and augment rely on keyword lists, while buildContext sorts events by repEpoch and formats each
 * one with lineOf. Once a reply arrives, parseActions reads fenced and bare JSON through parseOne
 * and toAction, and stripActions removes the same spans for display. resolveDelete then maps a
 * confirmed Delete action to a stored event.
 */
package com.fenranix.app.ai

import com.fenranix.app.data.model.AppData
import com.fenranix.app.data.model.EVENT_TYPES
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.eventTypeLabel
import com.fenranix.app.data.model.parseEventTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.LocalDateTime

// ── Skill：事件查询 ──
object EventSkill : AiSkill {
    /**
     * Lenient parsing that ignores unknown keys lets loosely formed model JSON with extra fields
     * still decode; any remaining failure becomes null in parseOne.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    override val label = "事件"

    override fun matches(text: String): Boolean {
        return isEventQuery(text)
    }

    override fun context(data: AppData, now: LocalDateTime): String? {
        if (data.events.isEmpty()) return null
        return buildContext(data.events, now)
    }

    /**
     * Matching is a plain substring test after lowercasing, so one broad word such as "空" or "今天"
     * anywhere in the text is enough; lowercasing only affects Latin words like "DDL".
     */
    private val TRIGGERS = listOf(
        // 日程类
        "日程", "安排", "事件", "待办", "todo", "ddl", "deadline",
        "截止", "到期", "考试", "上课", "课程", "课表", "会议", "讲座",
        "志愿", "竞赛", "作业", "几点", "什么时候", "何时", "提醒",
        // 计划/时间词
        "计划", "要做", "该做", "今天", "明天", "后天", "昨天", "这周", "本周", "周末",
        "最近", "接下来", "这几天", "有什么", "忙", "空",
        // 操作类：用户让我记/删 → 也需要带上数据
        "新建", "创建", "添加", "加一个", "加个", "记一下", "记录", "帮我加", "帮我记",
        "新增", "删除", "删掉", "删去", "移除", "取消", "去掉", "清除",
    )
    // 用户表达"新建/删除"意图时，我也需要能输出 JSON
    private val WRITE_TRIGGERS = listOf(
        "新建", "创建", "添加", "加一个", "加个", "记一下", "记录", "帮我加", "帮我记", "新增",
        "删除", "删掉", "删去", "移除", "取消", "去掉", "清除",
    )

    fun isEventQuery(text: String): Boolean {
        val t = text.lowercase()
        return TRIGGERS.any { t.contains(it) }
    }

    fun isActionRequest(text: String): Boolean {
        val t = text.lowercase()
        return WRITE_TRIGGERS.any { t.contains(it) }
    }

    /** 单条事件的紧凑表达（类型名 + 标题 + 时间 + 地点/老师/座位） */
    private fun lineOf(ev: EventItem): String {
        val state = if (ev.active) "" else "(过期)"
        // Takes the first non-blank time in timeline order, not the earliest, and shows the raw
        // string without parsing it.
        val date = ev.timeline.mapNotNull { it.time?.takeIf(String::isNotBlank) }.firstOrNull() ?: "未定时"
        val extra = listOf(ev.location, ev.teacher, if (ev.seat.isNotBlank()) "座位" + ev.seat else "")
            .filter(String::isNotBlank).joinToString(" ")
        // Titles are cut to 30 characters, and the parenthesised extras appear only when at least
        // one of location, teacher or seat is set.
        return "- [${eventTypeLabel(ev.eventType)}]$state ${ev.title.take(30)} @$date" + if (extra.isNotBlank()) " ($extra)" else ""
    }

    /**
     * 事件的代表时间：最早的一个尚未到来的时间点；全部已过去时取最晚的一个。
     * 时间线里没有可解析的时间时返回 null。
     */
    internal fun repEpoch(ev: EventItem, nowMs: Long): Long? {
        // Entries whose time does not parse are skipped. With times of 09:00 and 15:00 today, a
        // now of 12:00 gives 15:00; a now of 16:00 gives 15:00 too, as the latest past time.
        val epochs = ev.timeline.mapNotNull { tl -> parseEventTime(tl.time) }
        if (epochs.isEmpty()) return null
        val future = epochs.filter { it >= nowMs }
        return future.minOrNull() ?: epochs.maxOrNull()
    }

    /**
     * 把用户日程/事件注入上下文。
     *
     * 排序：按代表时间升序，没有可解析时间的事件排在最后。
     */
    fun buildContext(events: List<EventItem>, now: LocalDateTime = LocalDateTime.now(), max: Int = 12): String {
        if (events.isEmpty()) return "（暂无日程/事件记录。）"
        // Ordering uses the system clock, not the now parameter.
        val nowMs = System.currentTimeMillis()
        // Events without a parseable time sort last, and the stable sort keeps ties in input
        // order.
        val sorted = events.sortedWith(compareBy<EventItem, Long?>(nullsLast<Long>()) { repEpoch(it, nowMs) })
        val lines = sorted.take(max).map { lineOf(it) }
        // For example, 20 events with max 12 give 12 lines plus a note saying 20 in total.
        val overflow = if (sorted.size > max) "\n…（共 ${sorted.size} 条，仅列前 $max 条）" else ""
        return lines.joinToString("\n") + overflow
    }

    /** 让模型按 fusion-event 协议输出增/删动作的指令 */
    fun actionProtocol(): String {
        return "如需新建/删除事件，在回复末尾用 ```fusion-event 围栏输出一行 JSON：\n" +
            "{\"op\":\"create\",\"title\":\"标题\",\"type\":\"<类型>\",\"time\":\"yyyy-MM-dd HH:mm\"} 或 {\"op\":\"delete\",\"match\":\"标题\"}\n" +
            "type 取其一：${EVENT_TYPES.joinToString("/")}。用户确认后才执行。\n"
    }

    /**
     * 把用户日程注入用户消息（仅事件相关提问生效）。
     * 操作类请求额外插入 fusion-event 协议。
     */
    fun augment(userText: String, events: List<EventItem>, now: LocalDateTime = LocalDateTime.now()): String {
        // Text without an event keyword is returned unchanged, so no data is injected.
        if (!isEventQuery(userText)) return userText
        val ctx = buildContext(events, now)
        val sb = StringBuilder()
        sb.append("参考下面用户的真实日程数据回答（绝对时间，勿编造不存在的条目）：")
        sb.append("\n\n【事件】\n").append(ctx)
        sb.append("\n【现在】").append(now.toString().replace('T', ' ')).append("\n")
        // Every write keyword also appears in TRIGGERS, so a write request always gets past the
        // check above before reaching this line.
        if (isActionRequest(userText)) sb.append("\n").append(actionProtocol())
        sb.append("\n【问题】").append(userText)
        return sb.toString()
    }

    /**
     * Non-greedy, so each match ends at the first closing fence; the language tag may be
     * fusion-event or fusion_event in any case.
     */
    private val ACTION_FENCE =
        Regex("```\\s*fusion[-_]event\\s*\\r?\\n([\\s\\S]*?)```", RegexOption.IGNORE_CASE)
    /**
     * Matches a single-line object containing "op" with no nested braces, which also catches lines
     * already read from fences.
     */
    private val BARE_JSON = Regex("\\{[^{}\\n]*\"op\"[^{}\\n]*\\}")

    /** 从助手最终正文里提取 fusion-event JSON 动作 */
    fun parseActions(reply: String): List<EventAction> {
        val out = ArrayList<EventAction>()
        // Deduplicates on the trimmed line text, so the same JSON found by both patterns yields
        // one action.
        val seen = LinkedHashSet<String>()
        ACTION_FENCE.findAll(reply).forEach { m ->
            m.groupValues[1].lineSequence().map { it.trim() }.filter { it.startsWith("{") }
                .forEach { ln -> if (seen.add(ln)) parseOne(ln)?.let { out.add(it) } }
        }
        // 容错：独立的 JSON 对象单行
        BARE_JSON.findAll(reply).forEach { m ->
            val ln = m.value.trim()
            if (seen.add(ln)) parseOne(ln)?.let { out.add(it) }
        }
        return out
    }

    /** 把回复里的动作块剥掉，得到展示给用户的正文 */
    fun stripActions(reply: String): String {
        // Fences are removed first, so the bare-object pass only sees text left outside them.
        val s1 = ACTION_FENCE.replace(reply, "")
        val s2 = BARE_JSON.replace(s1, "")
        return s2.trim()
    }

    private fun parseOne(s: String): EventAction? = try {
        toAction(json.parseToJsonElement(s).jsonObject)
    } catch (_: Throwable) { null }

    private fun toAction(o: JsonObject): EventAction? {
        // A missing op reads as empty and falls to the null branch.
        val op = jsonStringField(o, "op").lowercase()
        return when (op) {
            "create", "add", "new" -> {
                val title = jsonStringField(o, "title")
                if (title.isBlank()) return null
                // Accepts eventType as an alternate key when type is blank.
                val rawType = jsonStringField(o, "type").ifBlank { jsonStringField(o, "eventType") }
                EventAction.Create(
                    title = title,
                    eventType = normType(rawType),
                    time = jsonStringField(o, "time"),
                    location = jsonStringField(o, "location"),
                    teacher = jsonStringField(o, "teacher"),
                    seat = jsonStringField(o, "seat"),
                    memo = jsonStringField(o, "memo"),
                )
            }
            "cancel", "delete", "remove", "del" -> {
                val match = jsonStringField(o, "match").ifBlank { jsonStringField(o, "title") }
                val id = jsonStringField(o, "id")
                // A delete needs at least one of match or id.
                if (match.isBlank() && id.isBlank()) null else EventAction.Delete(match = match, id = id)
            }
            else -> null
        }
    }

    // 中文标签（模型有时输出这个）→ 类型码；未知一律 memo
    private val LABEL_TO_TYPE: Map<String, String> =
        EVENT_TYPES.associateBy { eventTypeLabel(it) }

    /**
     * Accepts either a type code or its label; a blank or unknown value becomes memo.
     */
    private fun normType(raw: String): String {
        val t = raw.trim()
        if (t.isEmpty()) return "memo"
        if (t in EVENT_TYPES) return t
        return LABEL_TO_TYPE[t] ?: "memo"
    }

    /**
     * 确认删除时把模型给的标识解析到**真实事件**。
     * 优先 id 精确匹配；否则按标题精确；再否则做子串模糊匹配。无匹配返回 null。
     */
    fun resolveDelete(action: EventAction.Delete, events: List<EventItem>): EventItem? {
        // An id that matches nothing falls through to matching by title.
        if (action.id.isNotBlank()) events.firstOrNull { it.id == action.id }?.let { return it }
        val m = action.match.trim()
        if (m.isEmpty()) return null
        // A title that holds the request wins over a request that holds a non-blank title, each
        // returning the first hit in list order. For example, "高数" matches "高数期中考试".
        return events.firstOrNull { it.title == m }
            ?: events.firstOrNull { it.title.contains(m) }
            ?: events.firstOrNull { it.title.isNotBlank() && m.contains(it.title) }
    }

    /**
     * A JSON null or a missing key gives an empty string, and numbers give their text. An object
     * or array value throws here, and parseOne turns that into null.
     */
    private fun jsonStringField(o: JsonObject, key: String): String =
        o[key]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
}
