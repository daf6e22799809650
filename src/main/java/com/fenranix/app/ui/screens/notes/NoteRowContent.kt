/*
 * Renders one row of a reorderable note list inside a lazy list: a drag handle, a color dot, the
 * title with a tag and to-do subtitle, and copy and delete buttons. Every row reads the shared
 * dragIndex and dragOffset states to tell whether it is the row being dragged. The dragged row is
 * raised above its neighbours, moved by a graphics-layer block and outlined in the note's own
 * color. Dragging, copying and deleting are handed to separate handler objects that are remembered
 * per note.
 */
package com.fenranix.app.ui.screens.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.fenranix.app.data.model.Note
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.ThemeTokens

/**
 * Holds the list data, the shared drag state and the view model, so each lazy item only has to
 * pass its index; notes is read by index, while mutableNotes goes to the drag handler.
 */
class NoteRowContent(
    private val notes: List<Note>,
    private val rowHeight: Dp,
    private val tokens: ThemeTokens,
    private val dragIndex: MutableState<Int>,
    private val dragOffset: MutableState<Float>,
    private val viewModel: AppViewModel,
    private val rowHpx: Float,
    private val mutableNotes: SnapshotStateList<Note>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within notes, or this lookup throws.
        val n = notes[index]
        // Only the row whose index equals dragIndex counts as dragging, so a dragIndex outside the
        // list leaves every row undragged.
        val dragging = index == dragIndex.value
        // Keyed on dragging, so a row gets a new layer block only when it starts or stops being
        // dragged, not on every offset change.
        val layerBlock = remember(dragging) { NoteDragTranslation(dragging, dragOffset) }
        Row(
            Modifier.fillMaxWidth()
                .height(rowHeight)
                .padding(vertical = 4.dp)
                .zIndex(if (dragging) 1f else 0f)
                .graphicsLayer(layerBlock)
                .clip(RoundedCornerShape(14.dp))
                .background(tokens.surface)
                .border(
                    width = if (dragging) 1.5.dp else 1.dp,
                    color = if (dragging) n.color else tokens.border,
                    shape = RoundedCornerShape(14.dp)
                )
                .padding(start = 6.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val pressKey = n.id
            // The handler is rebuilt when the note, view model or pixel row height changes; rowHpx
            // is passed as the row height in pixels.
            val dragGesture = remember(n, viewModel, rowHpx) {
                NoteDragGestureHandler(mutableNotes, n, dragIndex, dragOffset, viewModel, rowHpx)
            }
            Box(
                Modifier
                    .size(40.dp)
                    .pointerInput(pressKey, block = dragGesture),
                contentAlignment = Alignment.Center
            ) { AppIcon("drag", tint = tokens.text3, size = 22) }
            Box(Modifier.size(9.dp).clip(CircleShape).background(n.color))
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the text column all leftover width, so the two 38 dp buttons keep
            // their size at the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    text = n.title, color = tokens.text, fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // done counts the true flags in n.done, while total is the item count; the two
                // come from separate lists.
                val done = n.done.count { it }
                val total = n.items.size
                // Tags ["a","b"] give "#a #b". With done = [true, false, true] and three items,
                // the subtitle reads "#a #b · 2/3 待办".
                val sub = buildList {
                    if (n.tags.isNotEmpty()) add("#" + n.tags.joinToString(" #"))
                    if (total > 0) add("$done/$total 待办")
                }.joinToString(" · ")
                // With no tags and no items the subtitle is empty and is left out, so only the
                // title shows.
                if (sub.isNotEmpty()) {
                    Text(sub, color = tokens.text3, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Remembered per view model and note, so the click lambda stays stable across
            // recompositions.
            val copyCallback = remember(viewModel, n) { DuplicateNoteAction(viewModel, n) }
            Box(
                Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .clickable(onClick = copyCallback),
                contentAlignment = Alignment.Center
            ) { AppIcon("copy", tint = tokens.accent, size = 19) }
            // Built the same way as the copy action, but for deleting this note.
            val deleteCallback = remember(viewModel, n) { DeleteNoteAction(viewModel, n) }
            Box(
                Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .clickable(onClick = deleteCallback),
                contentAlignment = Alignment.Center
            ) { AppIcon("trash", tint = Brand.danger, size = 19) }
        }
    }
}
