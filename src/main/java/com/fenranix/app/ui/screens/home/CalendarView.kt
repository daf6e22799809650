package com.fenranix.app.ui.screens.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.ui.theme.ThemeTokens
import java.time.LocalDate

/** 月历：选中日所在的月份，周一为每行第一格；有事件的日子带点，下方列出选中那天的事件。 */
@Composable
fun CalendarView(
    tokens: ThemeTokens, events: List<EventItem>, today: LocalDate, selected: LocalDate, onPick: (LocalDate) -> Unit,
    openDetail: (EventItem) -> Unit, onDup: (String) -> Unit, onDel: (String) -> Unit,
) {
    val first = selected.withDayOfMonth(1)
    val lead = first.dayOfWeek.value - 1
    val cells = List(lead) { null } + (0 until first.lengthOfMonth()).map { first.plusDays(it.toLong()) }
    val busy = events.flatMap { eventDays(it) }.groupingBy { it }.eachCount()
    Column {
        PagerRow(tokens, "${first.year}年${first.monthValue}月", "上月", "下月",
            { onPick(selected.minusMonths(1)) }, { onPick(selected.plusMonths(1)) })
        Row(Modifier.fillMaxWidth().padding(top = 10.dp)) {
            WEEK_FULL.forEach { Text(it.takeLast(1), color = tokens.text3, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f)) }
        }
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                week.forEach { d ->
                    if (d == null) Spacer(Modifier.weight(1f))
                    else DayCell(tokens, d, today, selected, null, busy[d] ?: 0, Modifier.weight(1f), onPick)
                }
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        DayEvents(tokens, selected, events, openDetail, onDup, onDel)
    }
}
