package com.fenranix.app.ui.screens.notes

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.Note
import com.fenranix.app.data.model.TodoItem
import com.fenranix.app.data.model.coverSorted
import com.fenranix.app.data.model.parseTodos
import com.fenranix.app.data.model.partOf
import com.fenranix.app.data.model.plainPreview
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.GlassSegment
import com.fenranix.app.ui.components.LiquidGlassSegmented
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.MainPage
import com.fenranix.app.ui.state.PageLayouts
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens
import com.fenranix.app.ui.theme.ThemeTokens

/* ── 笔记页：课程条 + 笔记网格 / 列表；整理模式下拖动排序、复制、删除 ── */

/** 含待办的笔记在网格里占满一行，给勾选框留出宽度。 */
internal val noteSpan: (LazyGridItemSpanScope, Note) -> GridItemSpan = { scope, n ->
    GridItemSpan(if (parseTodos(n.body).isNotEmpty()) scope.maxLineSpan else 1)
}

/**
 * view is the id of the selected layout segment; "list" gives the single column and any other
 * value gives the grid.
 */
@Composable
fun NotesScreen(viewModel: AppViewModel, view: String) {
    val t = LocalTokens.current
    val state = viewModel.state.collectAsState()
    val notes = state.value.data.notes
    // Long-pressing a card flips this; the managing list shows drag handles, copy and delete.
    val managing = remember { mutableStateOf(false) }
    // Only the header's more menu uses this flag; each NoteCard keeps its own menu flag.
    var menuOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(top = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("笔记", color = t.text, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            // While managing, the header keeps just 完成, which clears the flag and brings back the
            // switcher, course strip and normal body.
            if (managing.value) {
                Text("完成", color = t.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { managing.value = false }
                        .padding(horizontal = 10.dp, vertical = 6.dp))
            } else {
                HeaderButton("sort", "整理排序", t, EnableManagingAction(managing))
                HeaderButton("plus", "新建笔记", t) { viewModel.pushSub("note-new", "新建笔记") }
                Box {
                    HeaderButton("more", "更多", t) { menuOpen = true }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = { Text("全部笔记") }, onClick = {
                            menuOpen = false; viewModel.pushSub("note-all", "全部笔记")
                        })
                        DropdownMenuItem(text = { Text("全部课程") }, onClick = {
                            menuOpen = false; viewModel.pushSub("course-all", "全部课程")
                        })
                        // Keyed on the state holder, so the same action object survives
                        // recompositions while the menu is shown.
                        val sortAction = remember(managing) { EnableManagingFromMenuAction(managing) }
                        DropdownMenuItem(text = { Text("整理排序") }, onClick = { menuOpen = false; sortAction() })
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The switcher and course strip are hidden during managing, so the reorder list gets the
        // full height.
        if (!managing.value) {
            LiquidGlassSegmented(
                segments = PageLayouts.notes.map { GlassSegment(it.id, it.label) },
                selectedId = view,
                onSelect = { id -> viewModel.setView(MainPage.NOTES, id) },
                modifier = Modifier.fillMaxWidth(),
            )
            CourseStrip(viewModel)
            Spacer(Modifier.height(12.dp))
        }
        when {
            managing.value -> ManagingList(viewModel, notes, t)
            view == "list" -> {
                // Built outside the items call from the same notes list that sets the item count,
                // so every index it receives is in range.
                val listItem = NoteListItemContent(notes, t, viewModel, state, managing)
                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(bottom = 24.dp)) {
                    items(
                        count = notes.size,
                        key = NoteItemKeyLambda({ it.id }, notes),
                        contentType = NoteItemContentTypeLambda(NoteItemNullLambda, notes),
                    ) { i -> listItem(this, i) }
                    if (notes.isEmpty()) item { NotesEmpty() }
                }
            }
            else -> {
                val gridItem = NoteGridItemContent(notes, t, viewModel, state, managing)
                LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(
                        count = notes.size,
                        key = ItemKeyLambda<Note>({ it.id }, notes),
                        span = ItemSpanLambda(noteSpan, notes),
                        contentType = ItemContentTypeLambda(NullContentType, notes),
                    ) { i -> gridItem(this, i) }
                    // maxLineSpan stretches the placeholder over both columns.
                    if (notes.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { NotesEmpty() }
                }
            }
        }
    }
}

/** 整理模式：按住左侧把手拖动排序，松手后按新顺序保存。 */
@Composable
private fun ManagingList(viewModel: AppViewModel, notes: List<Note>, t: ThemeTokens) {
    // A local, observable copy that drag steps can reorder without touching the view model. It is
    // keyed on notes, so any new list from the view model replaces it and drops local order that
    // was not saved.
    val rows = remember(notes) { notes.toMutableStateList() }
    // Starts at -1, an index no row has.
    val dragIndex = remember { mutableStateOf(-1) }
    // Starts at zero; kept beside the index so the dragged row's offset survives recomposition.
    val dragOffset = remember { mutableStateOf(0f) }
    val rowHeight = 66.dp
    // 66dp turned into pixels for the current density, e.g. 132px at density 2.0; it is recomputed
    // when the density changes.
    val rowHpx = with(LocalDensity.current) { rowHeight.toPx() }
    val rowContent = NoteRowContent(rows, rowHeight, t, dragIndex, dragOffset, viewModel, rowHpx, rows)
    Text("按住 ⋮⋮ 拖动排序", color = t.text3, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        // Keys come from note ids, so a row keeps its item state while its position in rows
        // changes.
        items(
            count = rows.size,
            key = IndexedNoteItemKeyLambda({ _, n -> n.id }, rows),
            contentType = IndexedNoteItemNullLambda(rows),
        ) { i -> rowContent(this, i) }
        if (rows.isEmpty()) item { NotesEmpty() }
    }
}

/** 课程横条：前几门课的卡片，末尾「全部」进课程列表。 */
@Composable
private fun CourseStrip(viewModel: AppViewModel) {
    val t = LocalTokens.current
    val data = viewModel.state.collectAsState().value.data
    // With no courses the whole strip, header row included, is skipped and takes no space.
    if (data.courses.isEmpty()) return
    Row(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("我的课程", color = t.text3, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text("全部 ›", color = t.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable { viewModel.pushSub("course-all", "全部课程") })
    }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // At most six cards are drawn, and the rest are reached through 全部. Each card has a fixed
        // 168dp width, so the row scrolls sideways.
        data.courses.take(6).forEach { c ->
            val online = data.onlineCourses.partOf(c.id)
            CourseCard(c, courseColor(c.id, online), online, Modifier.width(168.dp)) {
                viewModel.pushSub("course-detail", c.name, c.id)
            }
        }
    }
}

@Composable
private fun HeaderButton(icon: String, label: String, t: ThemeTokens, onClick: () -> Unit) {
    // The button shows only an icon, so the label is set as the content description for screen
    // readers.
    Box(Modifier.size(38.dp).clip(CircleShape).background(t.surface2).clickable(onClick = onClick)
        .semantics { contentDescription = label },
        contentAlignment = Alignment.Center) { AppIcon(icon, tint = t.text, size = 19) }
}

/** 没有笔记时的占位。 */
@Composable
fun NotesEmpty() {
    val t = LocalTokens.current
    // Used by the list and grid bodies here and by the all-notes grid.
    Column(Modifier.fillMaxWidth().padding(vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(56.dp).clip(CircleShape).background(t.accentSoft), contentAlignment = Alignment.Center) {
            AppIcon("note", tint = t.accent, size = 26)
        }
        Spacer(Modifier.height(12.dp))
        Text("还没有笔记", color = t.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("点右上角 ＋ 记下第一条", color = t.text3, fontSize = 13.sp)
    }
}

/**
 * 笔记卡片：标题、正文预览、前三条待办（可直接勾选）、标签与关联课程。
 * 右上角菜单：打开 / 复制一份 / 删除。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NoteCard(
    note: Note,
    tokens: ThemeTokens,
    viewModel: AppViewModel,
    courseTitle: String?,
    onLongPress: () -> Unit,
    onClick: () -> Unit,
) {
    val t = tokens
    val todos = parseTodos(note.body)
    // Keyed on the note id, so an open menu does not carry over when this card is reused for
    // another note.
    var menuOpen by remember(note.id) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(t.surface)
            .border(1.dp, t.border, RoundedCornerShape(18.dp))
            .combinedClickable(onLongClick = onLongPress, onClick = onClick)
            .padding(start = 14.dp, end = 6.dp, top = 10.dp, bottom = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(9.dp).clip(CircleShape).background(note.color))
            Spacer(Modifier.width(8.dp))
            Text(note.title, color = t.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Box {
                Box(Modifier.size(30.dp).clip(CircleShape).clickable { menuOpen = true }, contentAlignment = Alignment.Center) {
                    AppIcon("more", tint = t.text3, size = 17)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Rebuilt only when the view model or note changes, so each menu action works
                    // on the note shown on this card.
                    val open = remember(viewModel, note) { OpenNoteDetailFromMenuAction(viewModel, note) }
                    val copy = remember(viewModel, note) { DuplicateNoteAction(viewModel, note) }
                    val delete = remember(viewModel, note) { DeleteNoteAction(viewModel, note) }
                    // Each item closes the menu first and then runs its action.
                    DropdownMenuItem(text = { Text("打开") }, onClick = { menuOpen = false; open() })
                    DropdownMenuItem(text = { Text("复制一份") }, onClick = { menuOpen = false; copy() })
                    DropdownMenuItem(text = { Text("删除", color = Brand.danger) }, onClick = { menuOpen = false; delete() })
                }
            }
        }
        Column(Modifier.padding(end = 8.dp)) {
            val preview = plainPreview(note.body)
            // A blank preview hides both the text and its spacer, so no empty gap is left.
            if (preview.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(preview, color = t.text2, fontSize = 13.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
            if (todos.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                todos.coverSorted().take(3).forEach { todo ->
                    TodoLine(todo, t) { viewModel.toggleNoteTodo(note.id, todo.ordinal) }
                }
                if (todos.size > 3) Text("还有 ${todos.size - 3} 项", color = t.text3, fontSize = 12.sp)
            }
            // 标签、课程与时间，空的部分不显示。
            val meta = buildList {
                note.tags.forEach { add("#$it") }
                // A null courseTitle leaves the course out.
                if (courseTitle != null) add(courseTitle)
                if (note.time.isNotBlank()) add(note.time)
            }
            if (meta.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Kept to one line, so a long tag list is cut with an ellipsis.
                Text(meta.joinToString(" · "), color = t.text3, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** 一条待办：圆形勾选框 + 文本，完成的划线。 */
@Composable
internal fun TodoLine(todo: TodoItem, t: ThemeTokens, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onToggle).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The undone marker is an 18dp outlined circle, the same size as the check icon, so the
        // text lines up in both states.
        if (todo.done) AppIcon("check-circle", tint = t.accent, size = 18)
        else Box(Modifier.size(18.dp).padding(1.5.dp).clip(CircleShape).border(1.5.dp, t.text3, CircleShape))
        Spacer(Modifier.width(8.dp))
        Text(
            todo.text + if (todo.time.isNotBlank()) " · ${todo.time}" else "",
            color = if (todo.done) t.text3 else t.text, fontSize = 13.5.sp,
            textDecoration = if (todo.done) TextDecoration.LineThrough else null,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}
