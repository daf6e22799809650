package com.fenranix.app.ui.screens.subpage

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.Attachment
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.TimelinePoint
import com.fenranix.app.data.model.eventTypeLabel
import com.fenranix.app.data.model.parseEventTime
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens
import com.fenranix.app.ui.theme.ThemeTokens

/** 新建事件：填完表单后交给 addEvent，回到上一页。 */
@Composable
fun EventNewSub(viewModel: AppViewModel) {
    EventForm(null, "创建事件") { e ->
        viewModel.addEvent(e.title, e.eventType, e.timeline, e.attachments, e.memo, e.location, e.teacher, e.seat)
        viewModel.showToast("已创建事件 · ${e.title.ifBlank { eventTypeLabel(e.eventType) }}", "check")
        viewModel.popSub()
    }
}

/**
 * 事件表单，新建与编辑共用：标题、类型、地点（上课与讲座有教师，考试有座位）、时间线、备注、附件。
 * 时间点的时间须能被 parseEventTime 读懂，否则不保存并提示；名称或时间空着的时间点与
 * 名称或链接空着的附件在保存时丢弃。
 */
@Composable
internal fun EventForm(initial: EventItem?, saveLabel: String, onSave: (EventItem) -> Unit) {
    val t = LocalTokens.current
    val base = initial ?: EventItem(id = "", eventType = "todo", title = "")
    val title = remember { mutableStateOf(base.title) }
    val eventType = remember { mutableStateOf(base.eventType) }
    val typeMenu = remember { mutableStateOf(false) }
    val location = remember { mutableStateOf(base.location) }
    val teacher = remember { mutableStateOf(base.teacher) }
    val seat = remember { mutableStateOf(base.seat) }
    val memo = remember { mutableStateOf(base.memo) }
    val timeline = remember { base.timeline.ifEmpty { listOf(TimelinePoint("开始", "")) }.toMutableStateList() }
    val attachments = remember { base.attachments.toMutableStateList() }
    val error = remember { mutableStateOf<String?>(null) }
    BodyPad {
        Panel {
            FormRow(t, "标题") { PlainField(t, title.value, { title.value = it }, "例如：高数期中考试") }
            FormRow(t, "类型") {
                Box {
                    Row(Modifier.clickable { typeMenu.value = true }, verticalAlignment = Alignment.CenterVertically) {
                        Text(eventTypeLabel(eventType.value), color = t.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        AppIcon("chevron-down", null, t.text3, size = 18)
                    }
                    DropdownMenu(typeMenu.value, { typeMenu.value = false }) { EventTypeMenuContent(t, eventType, typeMenu) }
                }
            }
            FormRow(t, "地点") { EventLocationField(t, location) }
            if (eventType.value == "classes" || eventType.value == "lecture") FormRow(t, "教师") { EventTeacherField(t, teacher) }
            if (eventType.value == "exam") FormRow(t, "座位") { EventSeatField(t, seat) }
        }
        SubSection("时间线") { TimelineReverseButton(timeline, t) }
        Panel {
            timeline.forEachIndexed { i, p ->
                EditRow(t, { timeline.removeAt(i) }) {
                    Box(Modifier.weight(0.35f)) { TimelineNameField(p, t, i, timeline) }
                    Box(Modifier.weight(0.65f)) { PlainField(t, p.time, { timeline[i] = timeline[i].copy(time = it) }, "2026-05-14 10:00") }
                }
            }
            AddRow(t, "添加时间点") { timeline.add(TimelinePoint(nextPointName(timeline), "")) }
        }
        Text("时间写作 2026-05-14 10:00、2026-05-14 或 10:00（今天）", color = t.text3, fontSize = 11.5.sp, modifier = Modifier.padding(start = 6.dp, top = 6.dp))
        SubSection("备注")
        Panel { Box(Modifier.padding(15.dp)) { PlainField(t, memo.value, { memo.value = it }, "写点什么…", singleLine = false) } }
        SubSection("附件")
        Panel {
            attachments.forEachIndexed { i, a ->
                EditRow(t, { attachments.removeAt(i) }) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        EventNewSubNameField(a, t, i, attachments)
                        EventNewSubUrlField(a, t, i, attachments)
                    }
                }
            }
            AddRow(t, "添加附件") { attachments.add(Attachment("附件${attachments.size + 1}", "")) }
        }
        error.value?.let { Text(it, color = Brand.danger, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp, top = 14.dp)) }
        Spacer(Modifier.height(18.dp))
        PrimaryBtn(saveLabel, icon = "check", modifier = Modifier.fillMaxWidth()) {
            val bad = timeline.firstOrNull { it.time.isNotBlank() && parseEventTime(it.time) == null }
            if (bad != null) {
                error.value = "「${bad.name}」的时间无法识别，请写作 2026-05-14 10:00"
                return@PrimaryBtn
            }
            error.value = null
            onSave(base.copy(
                title = title.value.trim(), eventType = eventType.value,
                timeline = timeline.filter { it.name.isNotBlank() && it.time.isNotBlank() },
                attachments = attachments.filter { it.name.isNotBlank() && it.url.isNotBlank() },
                memo = memo.value.trim(), location = location.value.trim(), teacher = teacher.value.trim(), seat = seat.value.trim(),
            ))
        }
    }
}

/** 时间线按名称存储，新时间点取一个未用过的名称。 */
private fun nextPointName(points: List<TimelinePoint>): String =
    generateSequence(points.size + 1) { it + 1 }.map { "节点$it" }.first { n -> points.none { it.name == n } }

@Composable
internal fun FormRow(t: ThemeTokens, label: String, field: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = t.text2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(64.dp))
        Box(Modifier.weight(1f)) { field() }
    }
    Box(Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(t.border))
}

@Composable
internal fun EditRow(t: ThemeTokens, onRemove: () -> Unit, content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        content()
        AppIcon("close", Modifier.clip(CircleShape).clickable(onClick = onRemove).padding(3.dp), t.text3, size = 17)
    }
    Box(Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(t.border))
}

@Composable
internal fun AddRow(t: ThemeTokens, label: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 15.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppIcon("plus", null, t.accent, size = 17)
        Text(label, color = t.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 与各字段片段同样的无边框输入框，空着时显示提示。 */
@Composable
internal fun PlainField(t: ThemeTokens, value: String, onChange: (String) -> Unit, hint: String, singleLine: Boolean = true) =
    BasicTextField(
        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), singleLine = singleLine,
        textStyle = TextStyle(color = t.text, fontSize = 14.sp), cursorBrush = SolidColor(t.accent),
        decorationBox = { inner ->
            Box {
                if (value.isEmpty()) Text(hint, color = t.text3, fontSize = 14.sp)
                inner()
            }
        },
    )
