package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.Attachment
import com.fenranix.app.data.model.eventTypeColor
import com.fenranix.app.data.model.eventTypeIcon
import com.fenranix.app.data.model.eventTypeLabel
import com.fenranix.app.data.model.fileIconFor
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/** 事件详情：时间线、地点等信息与附件，底部是提醒、编辑、复制、同步与删除；编辑时换成表单。 */
@Composable
fun EventDetailSub(viewModel: AppViewModel, refId: String) {
    val t = LocalTokens.current
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    var editing by remember { mutableStateOf(false) }
    val event = state.data.events.firstOrNull { it.id == refId }
    if (event == null) {
        BodyPad { Text("该事件不存在或已删除", color = t.text3, fontSize = 14.sp, modifier = Modifier.padding(6.dp)) }
        return
    }
    if (editing) {
        EventForm(event, "保存修改") { e ->
            viewModel.updateEvent(e)
            viewModel.showToast("已保存", "check")
            editing = false
        }
        return
    }
    val color = eventTypeColor(event.eventType)
    BodyPad {
        EventTypePill(event.eventType)
        Spacer(Modifier.height(8.dp))
        Text(event.title, color = t.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)

        SubSection("时间线")
        Panel {
            if (event.timeline.isEmpty()) NavRow("clock", t.text3, "未设置时间", isLast = true)
            event.timeline.forEachIndexed { i, p -> NavRow("clock", color, p.name, value = p.time, isLast = i == event.timeline.lastIndex) }
        }
        val info = listOf("map" to ("地点" to event.location), "user" to ("教师" to event.teacher), "pin" to ("座位" to event.seat))
            .filter { it.second.second.isNotBlank() }
        if (info.isNotEmpty()) {
            SubSection("详情")
            Panel {
                info.forEachIndexed { i, (icon, row) ->
                    // 地点可直接交给地图应用
                    NavRow(icon, title = row.first, value = row.second, isLast = i == info.lastIndex,
                        onClick = if (icon == "map") ({ viewModel.launchPlaceNavigation(context, event.location) }) else null)
                }
            }
        }
        if (event.memo.isNotBlank()) {
            SubSection("备注")
            Panel { Box(Modifier.padding(15.dp)) { Text(event.memo, color = t.text, fontSize = 14.sp) } }
        }
        EventAttachments(viewModel, event.attachments)

        SubSection("操作")
        Panel {
            NavRow("bell", title = "提醒我", subtitle = "开始前 15 分钟提醒；没有时间的事件 1 小时后提醒") { viewModel.remindEvent(context, event.id) }
            NavRow("edit", title = "编辑") { editing = true }
            NavRow("copy", title = "复制一份") {
                viewModel.duplicateEvent(event.id)
                viewModel.showToast("已复制 · ${event.title} 副本", "copy")
            }
            NavRow("sync", title = "同步到云端") { viewModel.syncNow() }
            NavRow("trash", title = "删除事件", isLast = true, danger = true) {
                viewModel.deleteEvent(event.id)
                viewModel.popSub()
            }
        }
    }
}

/** 事件类型的彩色标签：图标与类型名。 */
@Composable
internal fun EventTypePill(eventType: String) {
    val color = eventTypeColor(eventType)
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.15f)).padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        AppIcon(eventTypeIcon(eventType), null, color, size = 14)
        Text(eventTypeLabel(eventType), color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** 事件的附件列表：点一项用浏览器打开它的链接。 */
@Composable
internal fun EventAttachments(viewModel: AppViewModel, attachments: List<Attachment>) {
    if (attachments.isEmpty()) return
    val uriHandler = LocalUriHandler.current
    SubSection("附件")
    Panel {
        attachments.forEachIndexed { i, a ->
            NavRow(fileIconFor(a.url), title = a.name, subtitle = a.url, isLast = i == attachments.lastIndex,
                onClick = { runCatching { uriHandler.openUri(a.url) }.onFailure { viewModel.showToast("无法打开该链接", "link") } })
        }
    }
}
