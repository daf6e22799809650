/*
 * Turns exported timetable files into Course lists. CSV/TSV bytes are decoded and split into
 * cells, then mapped to ScrapedRow either through header aliases or a fixed column order. PDF text
 * is scanned with two regexes: one collects course names and codes, the other reads each time
 * slot. Both paths drop rows with no usable weekday or start period, then hand the rows to
 * buildCourses, which groups them by code (or by name) into one Course per group with its
 * sessions.
 */
package com.fenranix.app.data.campus

import com.fenranix.app.data.model.Course
import com.fenranix.app.data.model.CourseSession
import com.fenranix.app.data.model.parseWeeks
import java.nio.charset.Charset

/**
 * 从课表导出文件（CSV/TSV 或 PDF）解析为课程列表（合并同一门课的多个时段）。
 */
object CourseTableImport {

    /** 一行“课程—时段”；课程代号（缺省时用课名）相同的多行是同一门课的多个时段，在 [buildCourses] 中合并 */
    data class ScrapedRow(
        val name: String, val code: String = "", val teacher: String = "",
        val weekday: Int, val startPeriod: Int, val endPeriod: Int,
        val location: String = "", val campus: String = "", val weeks: String = "",
        val classId: String = "",
    )

    private val COL_ALIASES: Map<String, Set<String>> = linkedMapOf(
        "name" to setOf("课程名称", "课程名", "课程", "课名", "科目"),
        "code" to setOf("课程代码", "课程号", "课程编号", "课号", "代码"),
        "teacher" to setOf("教师", "授课教师", "任课教师", "老师"),
        "weekday" to setOf("星期", "星期几", "周几", "上课星期"),
        "periods" to setOf("节次", "上课节次", "节", "节数"),
        "startperiod" to setOf("开始节次", "起始节次", "开始节", "起始节"),
        "endperiod" to setOf("endperiod", "end", "结束节次"),
        "location" to setOf("地点", "上课地点", "教室", "上课教室"),
        "campus" to setOf("campus", "校区"),
        "weeks" to setOf("周次", "上课周次", "起止周", "周"),
    )

    // PDF 文本：课名（组 2）及其代号（组 1），如「BASC1001高等数学【本】」。
    private val kcmcRe = Regex("""([A-Z]{2,}\d{3,})\s*([^\s,，\[\]【】]+?)\s*【本】""")
    // PDF 文本：每个上课时段（组 1 含课名，2 周次，3 星期，4 节次，5 地点，6 校区），如「张三高等数学[1],1-16周,星期一,1-2节,主楼A-101,兴庆校区」。
    private val roomRe = Regex("""([^,，】]*?)(?:\[\d+])?\s*[,，]\s*([^,，]*?周)\s*[,，]\s*星期([一二三四五六日天1-7])\s*[,，]\s*([\d\s\-–]+节)\s*[,，]\s*([^,，]*?)\s*[,，]\s*([^,，]*?校区)""")

    /** PDF → 课程列表；抽不出文本时返回空列表。 */
    fun parsePdf(bytes: ByteArray): List<Course> =
        PdfText.extract(bytes).takeIf { it.isNotBlank() }?.let { buildCourses(parsePdfRows(it)) }.orEmpty()

    /** CSV/TSV 文本 → 课程列表（按表头别名映射）。 */
    fun parseCsv(bytes: ByteArray): List<Course> = buildCourses(parseCsvRows(bytes))

    private fun parsePdfRows(flat: String): List<ScrapedRow> {
        // 课名 → 代号（同名以首次出现者为准）。
        val nameToClass = LinkedHashMap<String, String>()
        // Group 2 is the name and group 1 the code; putIfAbsent keeps the first code seen for a
        // repeated name.
        kcmcRe.findAll(flat).forEach { mm -> val nm = mm.groupValues[2].trim(); if (nm.isNotEmpty()) nameToClass.putIfAbsent(nm, mm.groupValues[1].trim()) }
        // Longer names are tried first so that a block containing "高等数学实验" is not matched to the
        // shorter name "高等数学".
        val names = nameToClass.keys.sortedByDescending { it.length }   // 长名优先
        return roomRe.findAll(flat).mapNotNull { mr ->
            val wday = parseWeekday(mr.groupValues[3]); val (sn, en) = parsePeriods(mr.groupValues[4])
            // A slot whose weekday falls outside 1..7 or whose start period parses to 0 is
            // dropped.
            if (wday !in 1..7 || sn == 0) return@mapNotNull null
            val block = mr.groupValues[1]
            val nm = names.firstOrNull { block.contains(it) }
                ?: block.dropWhile { it.isDigit() || it.isWhitespace() }
            if (nm.isBlank()) return@mapNotNull null
            // 课名前、最后一个逗号之后的短文本（非空、不含数字、不超过 10 字）作为授课老师。
            val rawPrefix = if (nm in nameToClass) block.substringBefore(nm).trim() else ""
            // Both the full-width and the ASCII comma are cut, so only the text after the last
            // comma of either kind is kept.
            val prefix = rawPrefix.substringAfterLast('，').substringAfterLast(',').trim()
            val teacher = prefix.takeIf { p ->
                p.isNotEmpty() && p.none { c -> c.isDigit() } && p.length <= 10
            } ?: ""
            val code = nm.takeIf { it in nameToClass }?.let { nameToClass[it] } ?: ""
            // Group order differs from ScrapedRow order: group 5 is the location, group 6 the
            // campus and group 2 the weeks text.
            ScrapedRow(nm, code, teacher, wday, sn, en, mr.groupValues[5].trim(), mr.groupValues[6].trim(), mr.groupValues[2].trim())
        }.toList()
    }

    private fun parseCsvRows(bytes: ByteArray): List<ScrapedRow> {
        // CRLF and bare CR are both turned into LF before splitting, and blank lines are dropped.
        val lines = decodeText(bytes).replace("\r\n", "\n").replace('\r', '\n').split('\n').filter { it.isNotBlank() }
        if (lines.isEmpty()) return emptyList()
        val rows = lines.map { splitCsvLine(it) }
        val headerCells = rows.first().map { it.trim().lowercase() }
        // 首行含任一已知列名别名时按表头映射列，否则按固定列序读取。
        val isHeader = headerCells.any { h -> COL_ALIASES.values.any { h in it } }
        val idx = HashMap<String, Int>()
        val data = if (isHeader) {
            headerCells.forEachIndexed { i, h -> COL_ALIASES.forEach { (k, alias) -> if (h in alias && k !in idx) idx[k] = i } }
            rows.drop(1)
        } else {
            // The fixed layout has no startperiod or endperiod column, so these rows get their
            // periods only from the periods column.
            listOf("name", "code", "teacher", "weekday", "periods", "location", "campus", "weeks").forEachIndexed { i, k -> idx[k] = i }
            rows
        }
        return data.mapNotNull { row ->
            fun g(k: String) = idx[k]?.let { row.getOrNull(it)?.trim().orEmpty() }.orEmpty()
            val name = g("name"); val code = g("code")
            if (name.isBlank() && code.isBlank()) return@mapNotNull null
            val wday = parseWeekdayLoose(g("weekday"))
            // The periods column is used first. Otherwise start and end come from their own
            // columns, and a missing end copies the start: start "3" with end blank gives (3, 3).
            val (s, e) = g("periods").takeIf { it.isNotBlank() }?.let { parsePeriods(it) }
                ?: run { val s0 = g("startperiod").toIntOrNull() ?: 0; s0 to (g("endperiod").toIntOrNull() ?: s0) }
            if (wday !in 1..7 || s == 0) return@mapNotNull null
            ScrapedRow(name, code, g("teacher"), wday, s, e, g("location"), g("campus"), g("weeks"))
        }
    }

    /** 按课程（代号优先，否则课名）分组合并时段。 */
    fun buildCourses(rows: List<ScrapedRow>): List<Course> {
        data class Meta(val name: String, val teacher: String, val code: String, val classId: String)

        val grouped = LinkedHashMap<String, MutableList<CourseSession>>()
        val meta = LinkedHashMap<String, Meta>()
        for (r in rows) {
            if (r.name.isBlank() && r.code.isBlank()) continue
            /**
             * Rows with a blank code are grouped by name, so two unnamed-code rows with the same
             * name become one course.
             */
            val key = r.code.ifBlank { r.name }
            grouped.getOrPut(key) { mutableListOf() }.add(
                CourseSession(r.weekday, r.startPeriod, r.endPeriod, r.location, r.campus, parseWeeks(r.weeks))
            )
            val cur = meta[key]
            /**
             * The first row fixes the name and the code. A later row fills teacher or classId only
             * while the stored value is still blank.
             */
            meta[key] = if (cur == null) Meta(r.name.ifBlank { key }, r.teacher, r.code, r.classId)
                else cur.copy(teacher = if (cur.teacher.isBlank() && r.teacher.isNotBlank()) r.teacher else cur.teacher,
                    classId = if (cur.classId.isBlank() && r.classId.isNotBlank()) r.classId else cur.classId)
        }
        // LinkedHashMap keeps courses in the order their key first appeared. Each schedule part
        // looks like "周一 1-2 A-101", and the parts are joined with "；".
        return grouped.map { (key, sessions) ->
            val m = meta[key] ?: Meta(key, "", "", "")
            Course(
                id = "$key",
                name = m.name,
                teacher = m.teacher,
                credits = 0.0,
                schedule = sessions.joinToString("；") { s -> "${weekdayCn(s.weekday)} ${s.startPeriod}-${s.endPeriod}" + (if (s.location.isNotBlank()) " ${s.location}" else "") },
                code = m.code,
                sessions = sessions,
                classId = m.classId,
            )
        }
    }

    // ---- CSV 细节 ----

    /** CSV/TSV 一行切字段（支持 双引号 CSV 字段 + 内含逗号 + ""转义）。 */
    private fun splitCsvLine(line: String): List<String> {
        val out = mutableListOf<String>(); val cur = StringBuilder(); var inQ = false; var i = 0
        while (i < line.length) {
            val c = line[i]
            // A quote outside a quoted section starts quoting even in the middle of a field.
            // Inside quotes, "" gives one quote character. For example, a,"b,""c""",d splits into
            // a / b,"c" / d.
            when {
                inQ -> when {
                    c == '"' && i + 1 < line.length && line[i + 1] == '"' -> { cur.append('"'); i++ }
                    c == '"' -> inQ = false
                    else -> cur.append(c)
                }
                c == '"' -> inQ = true
                // Comma and tab are both separators, so a line that mixes them still splits on
                // each one.
                c == ',' || c == '\t' -> { out.add(cur.toString()); cur.clear() }
                else -> cur.append(c)
            }
            i++
        }
        // The last field is always added, so an empty line gives one empty cell.
        out.add(cur.toString())
        return out
    }

    // 先按 UTF-8 解码（自动扣 BOM）；若出现替换符，再换备用字符集重解，失败则仍用 UTF-8 结果。
    private fun decodeText(bytes: ByteArray): String {
        // A leading UTF-8 byte order mark is removed before decoding.
        val body = if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte())
            bytes.copyOfRange(3, bytes.size) else bytes
        val utf8 = String(body, Charsets.UTF_8)
        // Malformed UTF-8 decodes to U+FFFD. Text that truly contains that character is also
        // decoded again as GBK.
        if ('\uFFFD' !in utf8) return utf8                       // UTF-8 解得干净 → 就是 UTF-8
        // If the GBK charset is not available, runCatching falls back to the UTF-8 result.
        return runCatching { String(body, Charset.forName("GBK")) }.getOrDefault(utf8)
    }

    // ---- 单字段解析 ----

    /** (startPeriod,endPeriod)：取分隔后的前两个数字（连续分隔符间的空段不算）；缺第二个时与第一个相同。 */
    private fun parsePeriods(s: String): Pair<Int, Int> {
        // Empty pieces from runs of separators are filtered out: "1 - 2节" gives ["1","2"], so the
        // result is (1, 2). "3节" gives (3, 3), and text that is not a number gives 0.
        val ns = s.replace("节", "").split('-', ' ', '–').map { it.trim() }.filter { it.isNotEmpty() }
        val a = ns.getOrNull(0)?.toIntOrNull() ?: 0
        val b = ns.getOrNull(1)?.toIntOrNull() ?: a
        return a to b
    }

    /** PDF 用：数字优先，否则按中文数字。 */
    private fun parseWeekday(s: String): Int =
        s.trim().toIntOrNull() ?: cnNum(s.trim())

    /** CSV 用（宽松）：剥掉前缀后取数字，否则取首字按中文数字。 */
    private fun parseWeekdayLoose(raw: String): Int {
        var v = raw.trim()
        if (v.startsWith("星期") || v.startsWith("周")) v = v.substring(if (v.startsWith("星期")) 2 else 1)
        v = v.trim()
        if (v.isEmpty()) return 0
        v.toIntOrNull()?.let { return it }
        return cnNum(v.substring(0, 1))
    }

    private fun cnNum(s: String): Int = when (s) {
        "一" -> 1; "二" -> 2; "三" -> 3; "四" -> 4
        "五" -> 5; "六" -> 6; "日", "天", "七" -> 7; else -> 0
    }

    /**
     * Any weekday outside 1..7 is shown as "?".
     */
    private fun weekdayCn(d: Int) = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日").getOrNull(d - 1) ?: "?"
}
