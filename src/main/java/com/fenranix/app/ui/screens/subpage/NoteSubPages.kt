package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.ai.AiPrompts
import com.fenranix.app.data.model.AiTaskKind
import com.fenranix.app.data.model.AiTaskSpec
import com.fenranix.app.data.model.Note
import com.fenranix.app.data.model.matchTodoLine
import com.fenranix.app.data.model.parseTodos
import com.fenranix.app.ui.components.MarkdownText
import com.fenranix.app.ui.screens.notes.TodoLine
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/* ── 笔记子页：新建（note-new）与详情 / 编辑（note-detail） ── */

/** 「复习 #期末, 高数」→ [复习, 期末, 高数]：空白、逗号分隔，去掉 #，去重。 */
internal fun parseTags(text: String): List<String> =
    text.split(Regex("[\\s,，、]+")).map { it.trim().trimStart('#') }.filter { it.isNotBlank() }.distinct()

/** 可关联的课程：课表课程在前，再补上课表里没有的在线课。 */
private fun courseChoices(viewModel: AppViewModel): List<Pair<String, String>> {
    val data = viewModel.state.value.data
    // Online courses whose id already appears in the schedule are dropped, so the schedule's name
    // wins. For example, schedule [A] and online [A, B] give A with its schedule name, then B with
    // its online title.
    val ids = data.courses.map { it.id }.toSet()
    return data.courses.map { it.id to it.name } +
        data.onlineCourses.filter { it.id !in ids }.map { it.id to it.title }
}

/** 标题、Markdown 正文、标签与关联课程的编辑区，新建与编辑共用。 */
@Composable
private fun NoteEditorFields(
    viewModel: AppViewModel,
    title: MutableState<String>,
    body: MutableState<String>,
    tags: MutableState<String>,
    courseId: MutableState<String>,
) {
    val t = LocalTokens.current
    Panel {
        NoteField(title, "标题", singleLine = true, minHeight = 0.dp, fontSize = 17, bold = true)
        Box(Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(t.border))
        // The body has a 180dp minimum height, while the title and tag fields use 0dp and size to
        // one line.
        NoteField(body, "正文，支持 Markdown 与「- [ ] 待办」", singleLine = false, minHeight = 180.dp)
    }
    SubSection("标签")
    Panel { NoteField(tags, "空格或逗号分隔，如 复习 期末", singleLine = true, minHeight = 0.dp) }
    SubSection("关联课程")
    // The chips scroll sideways, so any number of courses fits one row. The first chip has the
    // empty id, which means no course is linked.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        (listOf("" to "不关联") + courseChoices(viewModel)).forEach { (id, name) ->
            val on = courseId.value == id
            // The selected chip is the one whose id equals courseId, and it is drawn in accent
            // colours. A tap only writes the id into the caller's state.
            Text(name, color = if (on) t.onAccent else t.text2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(if (on) t.accent else t.surface2)
                    .clickable { courseId.value = id }.padding(horizontal = 12.dp, vertical = 7.dp))
        }
    }
}

/**
 * Borderless text field bound directly to a MutableState. The hint is drawn under the inner field
 * only while the value is empty, and it always uses text3 at normal weight, even for the bold
 * title.
 */
@Composable
private fun NoteField(state: MutableState<String>, hint: String, singleLine: Boolean, minHeight: Dp, fontSize: Int = 15, bold: Boolean = false) {
    val t = LocalTokens.current
    val style = TextStyle(color = t.text, fontSize = fontSize.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    BasicTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight).padding(horizontal = 15.dp, vertical = 13.dp),
        singleLine = singleLine,
        textStyle = style,
        cursorBrush = SolidColor(t.accent),
        decorationBox = { inner ->
            Box {
                if (state.value.isEmpty()) Text(hint, style = style.copy(color = t.text3, fontWeight = FontWeight.Normal))
                inner()
            }
        },
    )
}

/** 新建笔记：至少要有标题或正文；保存后回到上一页。 */
@Composable
fun NoteNewSub(viewModel: AppViewModel) {
    // These states are remembered without a key, so each time the page enters composition it
    // starts as an empty draft.
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val tags = remember { mutableStateOf("") }
    val courseId = remember { mutableStateOf("") }
    BodyPad {
        NoteEditorFields(viewModel, title, body, tags, courseId)
        Spacer(Modifier.height(22.dp))
        PrimaryBtn("保存笔记", icon = "check", modifier = Modifier.fillMaxWidth()) {
            // Either a title or a body with non-blank text is enough to save. Tags or a course on
            // their own are rejected with a toast.
            if (title.value.isBlank() && body.value.isBlank()) {
                viewModel.showToast("先写点内容再保存", "note")
                return@PrimaryBtn
            }
            // Only the title is trimmed; the body is stored exactly as typed. The tag text goes
            // through parseTags, and an empty courseId means no course is linked.
            viewModel.addNote(title.value.trim(), body.value, parseTags(tags.value), courseId.value)
            viewModel.popSub()
        }
    }
}

/** 笔记详情：待办可直接勾选，正文按 Markdown 显示；AI 整理、编辑、上传、复制与删除。 */
@Composable
fun NoteDetailSub(viewModel: AppViewModel, noteId: String) {
    val t = LocalTokens.current
    val state by viewModel.state.collectAsState()
    val note = state.data.notes.firstOrNull { it.id == noteId }
    // The flag is keyed by noteId, so opening a different note always starts in read view.
    var editing by remember(noteId) { mutableStateOf(false) }
    BodyPad {
        // The note is null when no note has this id, for example if it is deleted while the page
        // is still showing.
        if (note == null) {
            Text("笔记不存在或已删除", color = t.text2, fontSize = 14.sp)
            return@BodyPad
        }
        if (editing) {
            NoteEdit(viewModel, note) { editing = false }
            return@BodyPad
        }
        Text(note.title, color = t.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        // Online courses are searched before schedule courses. A courseId that matches neither one
        // gives null, and the course is then left out of the meta line.
        val course = state.data.onlineCourses.firstOrNull { it.id == note.courseId }?.title
            ?: state.data.courses.firstOrNull { it.id == note.courseId }?.name
        // A blank time is dropped, and each tag gets a # prefix. For example, a blank time, no
        // course and the tags [复习, 期末] give "#复习 · #期末".
        val meta = listOfNotNull(note.time.ifBlank { null }, course) + note.tags.map { "#$it" }
        if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = t.text3, fontSize = 12.5.sp,
            modifier = Modifier.padding(top = 4.dp))
        val todos = parseTodos(note.body)
        if (todos.isNotEmpty()) {
            SubSection("待办 · ${todos.count { it.done }}/${todos.size}")
            Panel {
                Box(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                    Column {
                        todos.forEach { todo -> TodoLine(todo, t) { viewModel.toggleNoteTodo(note.id, todo.ordinal) } }
                    }
                }
            }
        }
        // 待办已在上面单独列出，正文只显示其余内容。
        val prose = note.body.lines().filter { matchTodoLine(it) == null }.joinToString("\n").trim()
        if (prose.isNotBlank()) {
            SubSection("正文")
            Panel {
                MarkdownText(prose, t.text, t.surface3, Modifier.padding(15.dp), 15.sp, t.accent, t.text2, model = viewModel)
            }
        }
        SubSection("AI 工具")
        Panel {
            NavRow(icon = "magic", title = "AI 整理 · 替换正文", subtitle = "整理排版、修正错别字，保留待办",
                onClick = { organize(viewModel, note, replace = true) })
            NavRow(icon = "sparkle", title = "AI 整理 · 追加到末尾", subtitle = "原文不动，整理结果接在后面", isLast = true,
                onClick = { organize(viewModel, note, replace = false) })
        }
        SubSection("操作")
        Panel {
            NavRow(icon = "edit", title = "编辑", onClick = { editing = true })
            // Upload, duplicate and delete work on the note id only; the view model reads the note
            // itself.
            NavRow(icon = "cloud", title = "上传到云端", onClick = { viewModel.uploadNote(note.id) })
            NavRow(icon = "copy", title = "复制一份", onClick = { viewModel.duplicateNote(note.id) })
            NavRow(icon = "trash", title = "删除笔记", danger = true, isLast = true, onClick = {
                viewModel.deleteNote(note.id)
                viewModel.popSub()
            })
        }
    }
}

/** 交给 AI 任务面板：流式生成后按 [replace] 替换正文或追加到末尾。 */
private fun organize(viewModel: AppViewModel, note: Note, replace: Boolean) {
    // A blank body only shows a toast, and no AI task is started.
    if (note.body.isBlank()) {
        viewModel.showToast("笔记正文为空，先写点内容", "note")
        return
    }
    // The two specs share a title and a prompt built from the body as it is at tap time. They
    // differ only in the task kind, which carries the note id and decides between replacing and
    // appending, and in the final label.
    viewModel.startAiTask(
        if (replace) AiTaskSpec("AI 整理笔记", AiPrompts.noteOrganize(note.body), AiTaskKind.ReplaceNote(note.id), "替换正文")
        else AiTaskSpec("AI 整理笔记", AiPrompts.noteOrganize(note.body), AiTaskKind.AppendNote(note.id), "追加到笔记")
    )
}

/**
 * Drafts are seeded from the note once per note id. Changes to the same note while editing, such
 * as a finished AI replace, do not overwrite what is being typed.
 */
@Composable
private fun NoteEdit(viewModel: AppViewModel, note: Note, onDone: () -> Unit) {
    val title = remember(note.id) { mutableStateOf(note.title) }
    val body = remember(note.id) { mutableStateOf(note.body) }
    val tags = remember(note.id) { mutableStateOf(note.tags.joinToString(" ")) }
    val courseId = remember(note.id) { mutableStateOf(note.courseId) }
    NoteEditorFields(viewModel, title, body, tags, courseId)
    Spacer(Modifier.height(22.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Cancel only leaves edit mode, and the drafts are discarded with this composable.
        PrimaryBtn("取消", danger = true, modifier = Modifier.weight(1f), onClick = onDone)
        PrimaryBtn("保存", icon = "check", modifier = Modifier.weight(1f)) {
            val todos = parseTodos(body.value)
            viewModel.saveNote(note.copy(
                title = title.value.trim().ifBlank { note.title },
                body = body.value,
                tags = parseTags(tags.value),
                courseId = courseId.value,
                kind = if (todos.isNotEmpty()) "todo" else if (note.kind == "todo") "note" else note.kind,
                items = todos.map { it.text },
                done = todos.map { it.done },
            ))
            onDone()
        }
    }
}
