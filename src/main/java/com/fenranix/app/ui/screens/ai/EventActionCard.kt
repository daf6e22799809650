/*
 * Renders a confirmation card for AI-proposed calendar actions: a header with the action count,
 * one title and detail line per action, then either two buttons or a result line, chosen by
 * status. Create rows join the type label, the time (or a placeholder) and the location, dropping
 * blank parts. Delete rows look up their target in the given events list. The card changes nothing
 * itself and only reports the user's choice through onConfirm or onDismiss.
 */
package com.fenranix.app.ui.screens.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ai.EventAction
import com.fenranix.app.ai.EventSkill
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.eventTypeLabel
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens

/**
 * AI 提议的日程操作：逐条列出，用户确认后才执行；[status] 为 "confirmed" / "cancelled" 时只显示结果。
 */
@Composable
internal fun EventActionCard(
    actions: List<EventAction>,
    status: String,
    result: String,
    events: List<EventItem>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val t = LocalTokens.current
    // One shape serves both clip and border, so the outline follows the rounded corners.
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.widthIn(max = 300.dp).clip(shape).background(t.surface)
            .border(1.dp, t.accent.copy(alpha = 0.35f), shape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AppIcon("calendar", tint = t.accent, sizeDp = 16)
            Text("日程操作 · ${actions.size} 项", color = t.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // The when has no else branch, so it compiles only while Create and Delete are the only
        // EventAction cases; adding a case needs a branch here.
        actions.forEach { a ->
            val (head, detail) = when (a) {
                is EventAction.Create -> "新建 · ${a.title}" to listOf(
                    eventTypeLabel(a.eventType), a.time.ifBlank { "未定时" }, a.location,
                ).filter { it.isNotBlank() }.joinToString(" · ")
                // A delete names the event it will remove, found the same way the confirm finds it.
                is EventAction.Delete -> "删除 · ${a.match.ifBlank { a.id }}" to
                    (EventSkill.resolveDelete(a, events)?.let { "将删除「${it.title}」" } ?: "未找到匹配的事件")
            }
            Column {
                Text(head, color = t.text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                Text(detail, color = t.text2, fontSize = 12.sp)
            }
        }
        // Any status other than confirmed or cancelled, including an empty one, counts as pending
        // and shows the buttons.
        when (status) {
            "confirmed" -> Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                AppIcon("check-circle", tint = Brand.success, sizeDp = 15)
                Text(result.ifBlank { "已执行" }, color = t.text2, fontSize = 12.5.sp)
            }
            "cancelled" -> Text("已取消，未做任何修改", color = t.text3, fontSize = 12.5.sp)
            else -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Equal weights split the row evenly, with cancel on the left and confirm on the
                // right.
                CardBtn("取消", t.surface3, t.text2, Modifier.weight(1f), onDismiss)
                CardBtn("确认执行", t.accent, Color.White, Modifier.weight(1f), onConfirm)
            }
        }
    }
}

/**
 * Builds a button from Text. The caller's modifier comes first so its weight applies, clip comes
 * before background and clickable so the fill and ripple stay inside the corners, and padding
 * comes last so it lies inside the tap area.
 */
@Composable
private fun CardBtn(label: String, bg: Color, fg: Color, modifier: Modifier, onClick: () -> Unit) {
    Text(
        label, color = fg, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = modifier.clip(RoundedCornerShape(10.dp)).background(bg).clickable(onClick = onClick)
            .padding(vertical = 9.dp),
    )
}
