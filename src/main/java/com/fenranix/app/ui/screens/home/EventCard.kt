package com.fenranix.app.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.eventRepTime
import com.fenranix.app.data.model.eventTypeColor
import com.fenranix.app.data.model.eventTypeIcon
import com.fenranix.app.data.model.eventTypeLabel
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.ThemeTokens
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * 一条事件的卡片：类型色块、类型与代表时间、标题、地点与教师。点卡片打开，「…」菜单里
 * 只列出调用方给了回调的操作。fullWidth 为 false 时卡片宽度以 360dp 为限。
 */
@Composable
fun EventCard(
    event: EventItem,
    tokens: ThemeTokens,
    fullWidth: Boolean = true,
    onOpen: (EventItem) -> Unit,
    onDuplicate: ((String) -> Unit)? = null,
    onToggleFavorite: ((String) -> Unit)? = null,
    onDelete: ((String) -> Unit)? = null,
) {
    val color = eventTypeColor(event.eventType)
    var menuOpen by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(18.dp)
    Row(
        (if (fullWidth) Modifier.fillMaxWidth() else Modifier.widthIn(max = 360.dp).fillMaxWidth())
            .clip(shape).background(tokens.surface).border(1.dp, tokens.border, shape)
            .clickable { onOpen(event) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            AppIcon(eventTypeIcon(event.eventType), null, color, size = 19)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(eventTypeLabel(event.eventType), color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                eventRepTime(event)?.let { Text(whenLabel(it, LocalDate.now()), color = tokens.text3, fontSize = 11.5.sp) }
            }
            Text(event.title, color = tokens.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            val sub = listOf(event.location, event.teacher).filter { it.isNotBlank() }.joinToString(" · ")
            if (sub.isNotEmpty()) Text(sub, color = tokens.text2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (onDuplicate != null || onToggleFavorite != null || onDelete != null) Box {
            AppIcon("more", Modifier.clip(CircleShape).clickable { menuOpen = true }.padding(4.dp), tokens.text3, size = 18)
            DropdownMenu(menuOpen, { menuOpen = false }) {
                onDuplicate?.let { f -> DropdownMenuItem(text = { Text("复制") }, onClick = { menuOpen = false; f(event.id) }) }
                onToggleFavorite?.let { f -> DropdownMenuItem(text = { Text("收藏") }, onClick = { menuOpen = false; f(event.id) }) }
                onDelete?.let { f -> DropdownMenuItem(text = { Text("删除", color = Brand.danger) }, onClick = { menuOpen = false; f(event.id) }) }
            }
        }
    }
}

/** 「今天 08:00」「明天 14:30」，更远的写「5月20日 09:00」。 */
internal fun whenLabel(at: LocalDateTime, today: LocalDate): String {
    val d = at.toLocalDate()
    val day = when (d) {
        today -> "今天"
        today.plusDays(1) -> "明天"
        else -> "${d.monthValue}月${d.dayOfMonth}日"
    }
    return "%s %02d:%02d".format(day, at.hour, at.minute)
}
