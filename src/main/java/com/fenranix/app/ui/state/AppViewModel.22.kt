package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.fenranix.app.data.campus.SchoolCampusConfigs
import com.fenranix.app.data.model.CourseLive
import com.fenranix.app.data.model.Exam
import com.fenranix.app.data.model.Grade
import com.fenranix.app.data.model.LibraryLoan
import com.fenranix.app.data.model.SeatArea
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

// This file shows part 22 of the AppViewModel class. This part turns scraped JSON text
// into lists of seats, loans, live courses, grades and exams. The members it relies on
// and that are declared in other parts of the class are:
//   private val _state: MutableStateFlow<AppState>
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /** 把 JSON 数组解析为座位区域列表；无名称或不是对象的元素跳过。 */
    private fun parseScrapedSeats(json: String): List<SeatArea> {
        // Malformed JSON or a non-array top level yields an empty list instead of throwing.
        val arr = runCatching {
            Json.parseToJsonElement(json).jsonArray
        }.getOrNull() ?: return emptyList()
        val out = mutableListOf<SeatArea>()
        for (el in arr) {
            val o = runCatching { el.jsonObject }.getOrNull() ?: continue
            val name = o.str("name").takeIf { it.isNotBlank() } ?: continue
            // Only entries whose value is a JSON boolean are kept. A missing or non-object field
            // gives an empty map.
            val occupied = (o["occupied"] as? JsonObject)?.entries?.mapNotNull { (k, v) ->
                (v as? JsonPrimitive)?.booleanOrNull?.let { k to it }
            }?.toMap().orEmpty()
            out += SeatArea(
                name = name,
                free = o.int("free"),
                total = o.int("total"),
                lonely = (o["lonely"] as? JsonPrimitive)?.intOrNull ?: -1,
                floorOccupied = occupied,
            )
        }
        return out
    }

    /**
     * A missing, null or non-integer value gives 0, so an absent free or total cannot be told
     * apart from a real zero. That is why lonely uses -1 instead.
     */
    private fun JsonObject.int(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: 0

    /** 把 JSON 数组解析为借阅列表。 */
    private fun parseScrapedLoans(json: String): List<LibraryLoan> {
        val arr = runCatching {
            Json.parseToJsonElement(json).jsonArray
        }.getOrNull() ?: return emptyList()
        val out = mutableListOf<LibraryLoan>()
        for (el in arr) {
            val o = runCatching { el.jsonObject }.getOrNull() ?: continue
            val title = o.str("title").takeIf { it.isNotBlank() } ?: continue
            // renewable defaults to true when absent, unlike bool(), which defaults to false.
            out += LibraryLoan(
                title = title,
                author = o.str("author"),
                due = o.str("due"),
                renewable = (o["renewable"] as? JsonPrimitive)?.booleanOrNull ?: true,
                overdue = o.bool("overdue"),
            )
        }
        return out
    }

    /**
     * A JSON null gives "". Numbers and booleans come back as their literal text, trimmed.
     */
    private fun JsonObject.str(key: String): String =
        (this[key] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    private fun JsonObject.bool(key: String): Boolean =
        (this[key] as? JsonPrimitive)?.booleanOrNull ?: false

    private fun JsonObject.double(key: String): Double =
        (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0

    /** 把 JSON 数组解析为直播列表。本校配置了在线课程平台且 id 非空时给出详情地址，否则为空串。 */
    private fun parseScrapedLives(json: String, classId: String): List<CourseLive> {
        // This is looked up once per call. An unknown school gives null, and then every detailUrl
        // is empty.
        val onlineCourse = SchoolCampusConfigs.bySchool(_state.value.school.id)?.onlineCourse
        val arr = runCatching {
            Json.parseToJsonElement(json).jsonArray
        }.getOrNull() ?: return emptyList()
        val out = mutableListOf<CourseLive>()
        for (el in arr) {
            val o = runCatching { el.jsonObject }.getOrNull() ?: continue
            val id = o.str("id")
            val title = o.str("title")
            // An entry is kept if either id or title is present. A blank title falls back to "直播".
            if (id.isBlank() && title.isBlank()) continue
            out += CourseLive(
                id = id,
                title = title.ifBlank { "直播" },
                time = o.str("time"),
                status = o.str("status"),
                detailUrl = if (onlineCourse != null && id.isNotBlank())
                    onlineCourse.liveDetailUrl(classId, id) else "",
            )
        }
        return out
    }

    /** 把 JSON 数组解析为成绩列表，学期名由 termDisplay 统一成可读标签。 */
    private fun parseScrapedGrades(json: String): List<Grade> {
        val arr = runCatching {
            Json.parseToJsonElement(json).jsonArray
        }.getOrNull() ?: return emptyList()
        // The associateBy on the return keeps the last entry's values but at the position where
        // its key first appeared, so the output order follows first occurrences.
        val parsed = mutableListOf<Grade>()
        for (el in arr) {
            val o = runCatching { el.jsonObject }.getOrNull() ?: continue
            val course = o.str("course").takeIf { it.isNotBlank() } ?: continue
            val termCode = o.str("termCode")
            parsed += Grade(
                termCode = termCode,
                course = course,
                score = o.str("score"),
                credits = o.double("credits"),
                gpa = o.double("gpa"),
                creditGpa = o.double("creditGpa"),
                numeric = (o["numeric"] as? JsonPrimitive)?.booleanOrNull ?: true,
                code = o.str("code"),
                term = termDisplay(o.str("term"), termCode),
            )
        }
        // 按 学期+课号（无课号时用课程名）去重，同键保留后出现的一条。
        return parsed.associateBy { "${it.termCode}|${it.code.ifBlank { it.course }}" }.values.toList()
    }

    /** 学期标签：字段里已含中文时直接用；否则由代码“2024-2025-1”推出“2024-2025学年 第一学期”。 */
    private fun termDisplay(name: String, code: String): String {
        // Any character in 0x4E00..0x9FA5 counts as already readable, so such a name is returned
        // untouched. A name without one is replaced whenever the code matches.
        if (name.isNotBlank() && name.any { it.code in 0x4E00..0x9FA5 }) return name
        // The pattern is unanchored and the third group is one digit, so "2024-2025-4" yields
        // "2024-2025学年 第4学期". With no match, the name is used, or the raw code if the name is
        // blank.
        val m = Regex("""(\d{4})-(\d{4})-(\d)""").find(code) ?: return name.ifBlank { code }
        val term = when (m.groupValues[3]) {
            "1" -> "第一学期"
            "2" -> "第二学期"
            "3" -> "第三学期"
            else -> "第${m.groupValues[3]}学期"
        }
        return "${m.groupValues[1]}-${m.groupValues[2]}学年 $term"
    }

    /**
     * sortedBy is stable, so exams on the same date, and all undated ones, keep their input order.
     */
    private fun parseScrapedExams(json: String): List<Exam> {
        val arr = runCatching {
            Json.parseToJsonElement(json).jsonArray
        }.getOrNull() ?: return emptyList()
        val parsed = mutableListOf<Exam>()
        for (el in arr) {
            val o = runCatching { el.jsonObject }.getOrNull() ?: continue
            val course = o.str("course").takeIf { it.isNotBlank() } ?: continue
            val time = o.str("time")
            val term = o.str("term")
            // 取首个 yyyy-MM-dd 样式日期用于排序；无日期时为空串
            val date = Regex("""\d{4}-\d{2}-\d{2}""").find(time)?.value.orEmpty()
            parsed += Exam(
                course = course,
                term = term,
                time = time,
                date = date,
                location = o.str("location"),
                seat = o.str("seat"),
                teacher = o.str("teacher"),
                done = o.bool("done"),
            )
        }
        // 按 课程+时间 去重，保留首次出现的一条
        val deduped = parsed.distinctBy { "${it.course}|${it.time}" }
        // 按考试日期升序，无日期的排末位
        return deduped.sortedBy { it.date.ifBlank { "9999-99-99" } }
    }
}
