/*
 * Builds the detail page for one course, looked up by id in the view model's data. It shows the
 * course card, a start or continue button when an online course is linked, the weekly schedule
 * with the course code, and the notes linked to that course. Everything is recomputed from state
 * on each recomposition, so edits made elsewhere show up here.
 */
package com.fenranix.app.ui.screens.notes

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.partOf
import com.fenranix.app.data.model.plainPreview
import com.fenranix.app.ui.screens.subpage.BodyPad
import com.fenranix.app.ui.screens.subpage.NavRow
import com.fenranix.app.ui.screens.subpage.Panel
import com.fenranix.app.ui.screens.subpage.PrimaryBtn
import com.fenranix.app.ui.screens.subpage.SubSection
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/**
 * Indexed by weekday minus one, so weekday 1 gives 一 and 7 gives 日; a value outside 1..7 falls
 * back to the raw number, e.g. 9 shows as 周9.
 */
private val WEEKDAYS = listOf("一", "二", "三", "四", "五", "六", "日")

/** 课程详情：课程卡、在线课入口、上课安排与这门课的笔记。 */
@Composable
fun CourseDetailScreen(viewModel: AppViewModel, courseId: String) {
    val t = LocalTokens.current
    val data = viewModel.state.collectAsState().value.data
    val course = data.courses.firstOrNull { it.id == courseId }
    val online = data.onlineCourses.partOf(courseId)
    BodyPad {
        // A course removed while this page is open lands here; returning from the BodyPad block
        // skips everything below.
        if (course == null) {
            Text("课程不存在或已移除", color = t.text2, fontSize = 14.sp)
            return@BodyPad
        }
        val accent = courseColor(course.id, online)
        CourseCard(course, accent, online, Modifier.fillMaxWidth()) {}
        if (online != null) {
            Spacer(Modifier.height(12.dp))
            // A positive at counts as progress, e.g. at = 0 shows 开始学习; the media is opened before
            // the sub-page is pushed.
            PrimaryBtn(if (online.at > 0) "继续学习" else "开始学习", icon = "play", color = accent,
                modifier = Modifier.fillMaxWidth()) {
                viewModel.openMedia(online.id)
                viewModel.pushSub("course-play", online.title, online.id)
            }
        }
        if (course.sessions.isNotEmpty() || course.code.isNotBlank()) {
            SubSection("上课安排")
            Panel {
                // Weeks show only the first and last entries, so [1, 3, 16] reads 1–16 周; a
                // session row is marked last only when no course-code row follows it.
                course.sessions.forEachIndexed { i, s ->
                    NavRow(
                        icon = "clock", iconColor = accent,
                        title = "周${WEEKDAYS.getOrElse(s.weekday - 1) { "${s.weekday}" }} 第 ${s.startPeriod}–${s.endPeriod} 节",
                        subtitle = listOf(s.campus, s.location).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { null },
                        value = if (s.weeks.isNotEmpty()) "${s.weeks.first()}–${s.weeks.last()} 周" else null,
                        isLast = i == course.sessions.lastIndex && course.code.isBlank(),
                    )
                }
                if (course.code.isNotBlank()) NavRow(icon = "tag", iconColor = accent, title = "课程代码", value = course.code, isLast = true)
            }
        }
        // Matched by courseId alone, so the header count is the number of notes linked to this
        // course.
        val notes = data.notes.filter { it.courseId == course.id }
        SubSection("课程笔记 · ${notes.size}")
        Panel {
            notes.forEach { n ->
                NavRow(icon = "note", iconColor = n.color, title = n.title,
                    subtitle = plainPreview(n.body).lineSequence().firstOrNull()?.ifBlank { null },
                    onClick = { viewModel.pushSub("note-detail", n.title, n.id) })
            }
            NavRow(icon = "plus", title = "新建笔记", isLast = true, onClick = { viewModel.pushSub("note-new", "新建笔记") })
        }
    }
}
