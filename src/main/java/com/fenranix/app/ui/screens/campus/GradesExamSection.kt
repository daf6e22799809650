package com.fenranix.app.ui.screens.campus

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.SchoolFeatures
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.screens.subpage.gpaOf
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.ExamDateComparator
import com.fenranix.app.ui.theme.ThemeTokens

/** 成绩与考试两张卡：GPA 与最近一场待考；学校未开通成绩查询时不显示成绩卡。 */
@Composable
internal fun GradesExamSection(tokens: ThemeTokens, state: AppState, features: SchoolFeatures, model: AppViewModel) {
    val gpa = gpaOf(state.grades)
    val next = state.exams.filterNot { it.done }.sortedWith(ExamDateComparator()).firstOrNull()
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        if (features.score) {
            SummaryCard(
                Modifier.weight(1f), tokens, "star", "成绩",
                if (gpa > 0) "GPA %.2f".format(gpa) else "暂无成绩",
                if (state.grades.isEmpty()) "同步后显示" else "${state.grades.size} 门课程",
            ) { model.pushSub("campus-score", "成绩") }
        }
        SummaryCard(
            Modifier.weight(1f), tokens, "clock", "考试",
            next?.course ?: "暂无考试",
            next?.time?.ifBlank { "时间待定" } ?: "同步后显示",
        ) { model.pushSub("campus-exam", "考试安排") }
    }
}

@Composable
private fun SummaryCard(modifier: Modifier, tokens: ThemeTokens, icon: String, label: String, value: String, sub: String, onClick: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(18.dp)).background(tokens.surface)
            .border(1.dp, tokens.border, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AppIcon(icon, tint = tokens.accent, size = 16)
            Text(label, color = tokens.text3, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        }
        Text(value, color = tokens.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(sub, color = tokens.text3, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
