/*
 * Draws the top of the home screen: a date line with a badge for the current view, a greeting with
 * the user's name, a count summary, a button that opens the new-event sub-page and, in some views,
 * filter chips. HomeScreenHeader receives counts, dates, theme tokens and the view key already
 * computed by its caller, and its invoke lays them out inside a lazy list item. It changes outside
 * state in only two ways: it pushes the sub-page onto the view model, and it writes the
 * caller-owned filter string.
 */
package com.fenranix.app.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

import java.time.LocalDate
import java.time.LocalDateTime

internal class HomeScreenHeader(
    private val classCount: Int,
    private val todoCount: Int,
    private val ddlCount: Int,
    private val tokens: ThemeTokens,
    private val viewModel: AppViewModel,
    private val view: String,
    private val today: LocalDate,
    private val nowDt: LocalDateTime,
    private val name: String,
    private val filterState: MutableState<String>
) {
    /**
     * Because this is an operator invoke, the caller can render the header with a plain call such
     * as header(this) from inside a LazyColumn item.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 gives
            // indices 0 to 6 with Monday first. For example, a Sunday reads index 6.
            Text(
                text = "${today.monthValue} 月 ${today.dayOfMonth} 日 · ${WEEK_FULL[today.dayOfWeek.value - 1]} · 第 ${teachingWeek(today)} 周",
                color = tokens.text2,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(tokens.accentSoft)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // The icon and the label below share one fallback. Any view key other than
                // calendar, week or list shows the stream icon and the stream label.
                AppIcon(if (view == "calendar" || view == "week") "calendar" else if (view == "list") "rows" else "stream", null, tokens.accent, size = 13)
                Text(
                    text = when (view) {
                        "stream" -> "时间流"; "calendar" -> "月历"; "week" -> "周历"; "list" -> "列表"; else -> "时间流"
                    },
                    color = tokens.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            Text("${greetingFor(nowDt.hour)}，", color = tokens.text, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
            Text(name, color = tokens.accent, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(4.dp))
        Text(summaryLine(classCount, todoCount, ddlCount), color = tokens.text2, fontSize = 13.5.sp)
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(tokens.accent)
                .clickable { viewModel.pushSub("event-new", "新建事件") }
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            AppIcon("plus", null, Color.White, size = 16)
            Text("新建事件", color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(16.dp))
        // Filter chips and the spacer after them appear only in the stream and list views. The
        // calendar and week views go straight from the button to the content below.
        if (view == "stream" || view == "list") {
            val filter = filterState.value
            // Writing filterState.value updates the state the caller holds, so any composable
            // reading it recomposes with the new filter.
            FilterChips(tokens, filter) { filterState.value = it }
            Spacer(Modifier.height(16.dp))
        }
    }
}
