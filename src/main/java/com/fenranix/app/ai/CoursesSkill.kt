/*
 * Builds a compact course list for the AI prompt whenever the user's text contains a
 * course-related keyword. It lists at most 12 courses from AppData, using only each course's first
 * session.
 */
package com.fenranix.app.ai

import com.fenranix.app.data.model.AppData
import com.fenranix.app.data.model.CourseSession
import java.time.LocalDateTime

object CoursesSkill : AiSkill {
    override val label = "课程"
    private val TRIGGERS = listOf(
        "课程", "课表", "上课", "选课", "学分", "老师", "教师", "第几节",
        "周几", "教室", "上课时间",
    )
    private val WEEK = listOf("一", "二", "三", "四", "五", "六", "日")

    override fun matches(text: String): Boolean = TRIGGERS.any { text.lowercase().contains(it) }

    override fun context(data: AppData, now: LocalDateTime): String? {
        val courses = data.courses
        if (courses.isEmpty()) return null
        // With more than 12 courses a total line is appended; for example, 15 courses give 12
        // entries and then 共 15 门.
        return courses.take(12).joinToString("\n") { c ->
            val s: CourseSession? = c.sessions.firstOrNull()
            val sched = if (s != null) {
                // weekday counts from 1, so 1 maps to 一 and 7 to 日; any other value shows as ?.
                val wd = WEEK.getOrNull(s.weekday - 1) ?: "?"
                "周$wd 第${s.startPeriod}-${s.endPeriod}节${if (s.location.isNotBlank()) " @${s.location}" else ""}"
            } else c.schedule
            "- ${c.name.take(24)}（${c.teacher}${if (c.credits > 0) "，${c.credits}学分" else ""}）${if (sched.isNotBlank()) " · $sched" else ""}"
        } + (if (courses.size > 12) "\n…（共 ${courses.size} 门）" else "")
    }
}
