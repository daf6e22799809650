/*
 * Draws the weekly timetable as a grid of periods by weekdays for the current school. The period
 * rows come from the school's timetable flow, which starts at TimetableStore.defaultFor until its
 * first value. Cells come from classGrid over the state's courses for the chosen week. teachWeek
 * turns the term's start Monday and today's date into the current teaching week, which is the
 * starting and highlighted week. The week can be moved with the arrows; the left arrow stops at 1.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.campus.TimetableStore
import com.fenranix.app.data.model.Course
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens
import com.fenranix.app.ui.theme.Palette
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** 课表：一周的课程网格（节次 × 星期），左右切换教学周；下方进入课表设置。 */
@Composable
fun CampusClassSub(viewModel: AppViewModel) {
    val tk = LocalTokens.current
    val st by viewModel.state.collectAsState()
    val schoolId = st.school.id
    // The flow is remembered per school, so collecting it does not create a new flow on each
    // recomposition.
    val timetable by remember(schoolId) { viewModel.timetable(schoolId) }.collectAsState(TimetableStore.defaultFor(schoolId))
    val thisWeek = teachWeek(timetable.termStartMonday, LocalDate.now())
    // Before term thisWeek is 0, so the page starts at week 1. Because the state is keyed on
    // thisWeek, it resets when the current week changes.
    var week by remember(thisWeek) { mutableIntStateOf(thisWeek.coerceAtLeast(1)) }
    // The grid is only rebuilt when the courses or the shown week change.
    val grid = remember(st.data.courses, week) { classGrid(st.data.courses, week) }

    BodyPad {
        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The left arrow is disabled at week 1; the right arrow has no upper limit.
            AppIcon("chevron-left", Modifier.clickable(enabled = week > 1) { week-- }, tint = tk.accent, size = 24)
            Text(
                "第 $week 周" + if (week == thisWeek) " · 本周" else "",
                Modifier.weight(1f), color = tk.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
            )
            AppIcon("chevron-right", Modifier.clickable { week++ }, tint = tk.accent, size = 24)
        }
        Panel {
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Spacer(Modifier.width(34.dp))
                // Monday comes first, matching weekday 1 to 7 in the cell lookup.
                listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                    Text(it, Modifier.weight(1f), color = tk.text3, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
            }
            timetable.slots.forEach { slot ->
                Row(Modifier.fillMaxWidth().height(48.dp)) {
                    Column(Modifier.width(34.dp).fillMaxHeight(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("${slot.period}", color = tk.text2, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(slot.start, color = tk.text3, fontSize = 8.5.sp)
                    }
                    (1..7).forEach { day ->
                        val cell = grid[day to slot.period]
                        // Cells without a course are transparent; course cells use the course
                        // colour at low alpha.
                        Box(
                            Modifier.weight(1f).fillMaxHeight().padding(1.dp).clip(RoundedCornerShape(6.dp))
                                .background(cell?.color?.copy(alpha = 0.16f) ?: Color.Transparent),
                        ) {
                            // 课名只写在该时段的第一节
                            if (cell?.isStart == true) {
                                Text(cell.name, Modifier.padding(3.dp), color = cell.color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, lineHeight = 12.sp, maxLines = 3)
                            }
                        }
                    }
                }
            }
        }
        // The empty grid is still drawn; this hint only explains why it is empty.
        if (st.data.courses.isEmpty()) {
            Text("还没有课程，可在课表设置里导入或从教务同步", Modifier.fillMaxWidth().padding(top = 12.dp), color = tk.text3, fontSize = 12.5.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(14.dp))
        Panel {
            NavRow(icon = "settings", title = "课表设置", subtitle = "导入 PDF / CSV、教务同步、开学日期与作息", isLast = true) {
                viewModel.pushSub("campus-timetable", "课表设置")
            }
        }
    }
}

/** 第几教学周：开学周一所在周为第 1 周；开学前或日期无法解析时为 0。 */
internal fun teachWeek(termStartMonday: String, day: LocalDate): Int {
    // The start is parsed as an ISO date; a blank or bad value returns 0.
    val monday = runCatching { LocalDate.parse(termStartMonday) }.getOrNull() ?: return 0
    val days = ChronoUnit.DAYS.between(monday, day)
    // Days 0 to 6 after the Monday give week 1, day 7 gives week 2 and day 13 still gives week 2.
    // A date before the start gives 0.
    return if (days < 0) 0 else (days / 7).toInt() + 1
}

/** (星期, 节次) → 格子；某周不上的时段不占格，同一格先到的课为准。 */
private fun classGrid(courses: List<Course>, week: Int): Map<Pair<Int, Int>, ClassCell> {
    // Colours are given by course position, wrapping around, so with 5 palette entries the sixth
    // course reuses the first colour.
    val colors = Palette.entries.map { it.accent }
    val out = HashMap<Pair<Int, Int>, ClassCell>()
    courses.forEachIndexed { i, c ->
        val color = colors[i % colors.size]
        // A session with no weeks listed runs every week. Each period from start to end is filled,
        // and putIfAbsent keeps the earlier course on a clash. Only the start period is flagged,
        // so a two-period class is named once.
        c.sessions.filter { it.weeks.isEmpty() || week in it.weeks }.forEach { s ->
            for (p in s.startPeriod..s.endPeriod) out.putIfAbsent(s.weekday to p, ClassCell(c.name, color, p == s.startPeriod))
        }
    }
    return out
}
