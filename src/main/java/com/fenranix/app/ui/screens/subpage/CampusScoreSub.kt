/*
 * These screens show grades and exams taken from view-model state, with helpers for GPA and number
 * text. CampusScoreSub groups grades by term key and orders the groups with
 * PairFirstDescendingComparator. It shows an overall panel followed by one section per group, and
 * each section has its own GpaLabel. CampusExamSub sorts exams with ExamDateComparator, then
 * partitions them into done and pending lists that keep that order. Both derived results are
 * remembered against the source list and are recomputed only when that list changes. The sync
 * buttons only call the view model, and the lists update when new state arrives.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.Exam
import com.fenranix.app.data.model.Grade
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.ExamDateComparator
import com.fenranix.app.ui.theme.LocalTokens
import com.fenranix.app.ui.theme.ThemeTokens

/** 成绩：全部课程的学分与 GPA，再按学期分组（新学期在前），可从教务同步。 */
@Composable
fun CampusScoreSub(viewModel: AppViewModel) {
    val tk = LocalTokens.current
    val st by viewModel.state.collectAsState()
    // The group key is termCode, or the term text when termCode is blank. Grades with an empty
    // termCode but the same term therefore share one section.
    val terms = remember(st.grades) {
        st.grades.groupBy { it.termCode.ifBlank { it.term } }.toList().sortedWith(PairFirstDescendingComparator())
    }
    BodyPad {
        Panel {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("全部课程", color = tk.text3, fontSize = 12.sp)
                    // Credits are summed as Double and printed through trimNum: 3.0 + 2.5 reads
                    // "5.5", and 2.0 + 2.0 reads "4".
                    Text("${st.grades.size} 门 · ${trimNum(st.grades.sumOf { it.credits })} 学分", color = tk.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                }
                GpaLabel(st.grades, tk)
            }
        }
        Spacer(Modifier.height(12.dp))
        PrimaryBtn("从教务同步成绩", icon = "sync", modifier = Modifier.fillMaxWidth()) { viewModel.syncGrades() }
        if (terms.isEmpty()) CampusEmptyNote("暂无成绩，同步后显示", tk)
        terms.forEach { (_, list) ->
            SubSection(list.first().term.ifBlank { "未分学期" }) { GpaLabel(list, tk) }
            Panel { with(GradeRowsContent(list, tk)) { Content() } }
        }
    }
}

/** 考试安排：待考在前（按日期），已考在后；同步后考试也写进日程。 */
@Composable
fun CampusExamSub(viewModel: AppViewModel) {
    val tk = LocalTokens.current
    val st by viewModel.state.collectAsState()
    // partition returns the matching items first, so done comes before upcoming. Sorting before
    // the partition keeps both lists in date order.
    val (done, upcoming) = remember(st.exams) { st.exams.sortedWith(ExamDateComparator()).partition { it.done } }
    BodyPad {
        PrimaryBtn("从教务同步考试安排", icon = "sync", modifier = Modifier.fillMaxWidth()) { viewModel.syncExams() }
        // This checks the full list. When any exam exists, at least one of the two sections below
        // is shown.
        if (st.exams.isEmpty()) CampusEmptyNote("暂无考试安排，同步后显示并加入日程", tk)
        if (upcoming.isNotEmpty()) {
            SubSection("待考 · ${upcoming.size} 场")
            Panel { ExamRows(upcoming, tk) }
        }
        if (done.isNotEmpty()) {
            SubSection("已考 · ${done.size} 场")
            Panel { ExamRows(done, tk) }
        }
    }
}

@Composable
private fun ColumnScope.ExamRows(exams: List<Exam>, tokens: ThemeTokens) {
    exams.forEachIndexed { i, e ->
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(e.course, color = tokens.text, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
            Text(e.time.ifBlank { "时间待定" }, color = tokens.text2, fontSize = 12.5.sp)
            // 座位为空时只写地点，如「主楼A-101 · 座位12」
            val place = listOf(e.location, e.seat.takeIf { it.isNotBlank() }?.let { "座位$it" }.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ")
            if (place.isNotBlank()) Text(place, color = tokens.text3, fontSize = 12.sp)
        }
        if (i != exams.lastIndex) Box(Modifier.fillMaxWidth().padding(start = 14.dp).height(1.dp).background(tokens.border))
    }
}

@Composable
internal fun CampusEmptyNote(text: String, tokens: ThemeTokens) {
    Text(text, Modifier.fillMaxWidth().padding(vertical = 24.dp), color = tokens.text3, fontSize = 13.sp, textAlign = TextAlign.Center)
}

/** 学分加权平均绩点：只算有学分、已出成绩的课；没有这样的课时为 0。 */
internal fun gpaOf(list: List<Grade>): Double {
    // Example: a grade of gpa 4.0 with 3 credits and one of 3.0 with 2 credits give (12 + 6) / 5 =
    // 3.6. A graded course with 0 credits adds nothing.
    val counted = list.filter { it.credits > 0 && it.score.isNotBlank() }
    val credits = counted.sumOf { it.credits }
    return if (credits > 0) counted.sumOf { it.gpa * it.credits } / credits else 0.0
}

/** 去掉小数末尾的零：3.0 写成 "3"，2.50 写成 "2.5"。 */
internal fun trimNum(v: Double): String = v.toBigDecimal().stripTrailingZeros().toPlainString()
