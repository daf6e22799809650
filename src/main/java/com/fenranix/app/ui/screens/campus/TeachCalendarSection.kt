package com.fenranix.app.ui.screens.campus

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.campus.TimetableStore
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.screens.subpage.teachWeek
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.MainPage
import com.fenranix.app.ui.theme.ThemeTokens
import java.time.LocalDate

private val weekdayCn = listOf("一", "二", "三", "四", "五", "六", "日")

/** 教学日历：今天是第几教学周、今天的课；点卡片进入课表。紧凑视图只留周次一行。 */
@Composable
internal fun TeachCalendarSection(tokens: ThemeTokens, model: AppViewModel) {
    val st by model.state.collectAsState()
    val schoolId = st.school.id
    val timetable by remember(schoolId) { model.timetable(schoolId) }.collectAsState(TimetableStore.defaultFor(schoolId))
    val today = LocalDate.now()
    val week = teachWeek(timetable.termStartMonday, today)
    val weekday = today.dayOfWeek.value
    // 今天、本周有课的时段，按开始节次排
    val todays = st.data.courses.flatMap { c ->
        c.sessions.filter { week > 0 && it.weekday == weekday && (it.weeks.isEmpty() || week in it.weeks) }.map { c to it }
    }.sortedBy { it.second.startPeriod }
    val compact = st.views[MainPage.CAMPUS] == "compact"

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(tokens.surface)
            .border(1.dp, tokens.border, RoundedCornerShape(20.dp))
            .clickable { model.pushSub("campus-class", "课表") }
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppIcon("calendar", tint = tokens.accent, size = 18)
            Spacer(Modifier.width(8.dp))
            Text("教学日历", color = tokens.text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.weight(1f))
            Text(if (week > 0) "第 $week 周" else "未开学", color = tokens.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            "${today.monthValue}月${today.dayOfMonth}日 星期${weekdayCn[weekday - 1]} · " +
                if (todays.isEmpty()) "今天没有课" else "今天 ${todays.size} 节课",
            color = tokens.text3, fontSize = 12.5.sp,
        )
        if (!compact) todays.forEach { (course, s) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(timetable.slot(s.startPeriod)?.start ?: "第${s.startPeriod}节", Modifier.width(50.dp), color = tokens.text2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(course.name, Modifier.weight(1f), color = tokens.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(s.location, color = tokens.text3, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}
