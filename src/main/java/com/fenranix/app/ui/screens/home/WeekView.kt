package com.fenranix.app.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.eventRepTime
import com.fenranix.app.ui.theme.ThemeTokens
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters

private val WEEK_SHORT = listOf("一", "二", "三", "四", "五", "六", "日")

/** 周历：选中日所在的一周（周一起），每天标出事件数；下方列出选中那天的事件。 */
@Composable
fun WeekView(
    tokens: ThemeTokens, events: List<EventItem>, today: LocalDate, selected: LocalDate, onPick: (LocalDate) -> Unit,
    openDetail: (EventItem) -> Unit, onDup: (String) -> Unit, onDel: (String) -> Unit,
) {
    val monday = selected.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val days = (0L..6L).map { monday.plusDays(it) }
    Column {
        PagerRow(tokens, "${dayLabel(days.first())} – ${dayLabel(days.last())}", "上周", "下周",
            { onPick(selected.minusWeeks(1)) }, { onPick(selected.plusWeeks(1)) })
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            days.forEachIndexed { i, d ->
                DayCell(tokens, d, today, selected, WEEK_SHORT[i], events.count { d in eventDays(it) }, Modifier.weight(1f), onPick)
            }
        }
        DayEvents(tokens, selected, events, openDetail, onDup, onDel)
    }
}

/** 一格日期：上方可选的小字（周几），日期数字，下方事件点；选中为主题色底，今天为主题色字。 */
@Composable
internal fun DayCell(
    tokens: ThemeTokens, date: LocalDate, today: LocalDate, selected: LocalDate, caption: String?, count: Int,
    modifier: Modifier, onPick: (LocalDate) -> Unit,
) {
    val on = date == selected
    Column(
        modifier.padding(2.dp).clip(RoundedCornerShape(12.dp)).background(if (on) tokens.accent else Color.Transparent)
            .clickable { onPick(date) }.semantics { contentDescription = dayLabel(date) }.padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val ink = when { on -> tokens.onAccent; date == today -> tokens.accent; else -> tokens.text }
        if (caption != null) Text(caption, color = if (on) tokens.onAccent else tokens.text3, fontSize = 11.sp)
        Text("${date.dayOfMonth}", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Box(Modifier.padding(top = 3.dp).size(5.dp).clip(CircleShape)
            .background(if (count == 0) Color.Transparent else if (on) tokens.onAccent else tokens.accent))
    }
}

/** 标题两侧各一个翻页按钮。 */
@Composable
internal fun PagerRow(tokens: ThemeTokens, title: String, prev: String, next: String, onPrev: () -> Unit, onNext: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        PagerButton(tokens, "‹ $prev", onPrev)
        Text(title, color = tokens.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
        PagerButton(tokens, "$next ›", onNext)
    }
}

@Composable
private fun PagerButton(tokens: ThemeTokens, label: String, onClick: () -> Unit) = Text(
    label, color = tokens.accent, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
    modifier = Modifier.clip(RoundedCornerShape(50)).background(tokens.accentSoft).clickable(onClick = onClick)
        .padding(horizontal = 10.dp, vertical = 4.dp),
)

/** 选中那天的事件，按代表时间排序；没有就给空提示。 */
@Composable
internal fun DayEvents(
    tokens: ThemeTokens, date: LocalDate, events: List<EventItem>,
    openDetail: (EventItem) -> Unit, onDup: (String) -> Unit, onDel: (String) -> Unit,
) {
    val list = events.filter { date in eventDays(it) }.sortedBy { eventRepTime(it) ?: LocalDateTime.MAX }
    Text("${dayLabel(date)} ${WEEK_FULL[date.dayOfWeek.value - 1]}", color = tokens.text2, fontSize = 13.sp,
        fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 4.dp, top = 10.dp, bottom = 8.dp))
    if (list.isEmpty()) EmptyHint(tokens, "这一天没有安排")
    list.forEach { e ->
        EventCard(e, tokens, onOpen = openDetail, onDuplicate = onDup, onDelete = onDel)
        Spacer(Modifier.height(10.dp))
    }
}

internal fun dayLabel(d: LocalDate) = "${d.monthValue}月${d.dayOfMonth}日"
