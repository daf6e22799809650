/*
 * Reorders page-layout rows by a long-press drag, with the caller holding the shared dragIndex and
 * dragOffset state. Vertical movement swaps the dragged item with a neighbour each time the offset
 * passes half a row. The resulting order is then sent to the view model.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope
import com.fenranix.app.ui.state.AppViewModel

/**
 * Removing first shifts later indices down, so moving from i to i + 1 places the item just after
 * its old neighbour.
 */
private fun <T> MutableList<T>.move(from: Int, to: Int) {
    val item = removeAt(from)
    add(to, item)
}

/**
 * 页面布局排序行的长按拖动处理：拖过半个行高就与相邻行交换位置，松手后保存 tab 顺序。
 */
suspend fun PointerInputScope.detectPageRowDrag(items: SnapshotStateList<String>,
    id: String,
    dragIndex: MutableState<Int>,
    dragOffset: MutableState<Float>,
    viewModel: AppViewModel,
    rowHpx: Float) {
    detectDragGesturesAfterLongPress({ _ ->
            dragIndex.value = items.indexOf(id)
            dragOffset.value = 0f
        },
        {
            dragIndex.value = -1
            dragOffset.value = 0f
            // The tab order is saved when the drag ends normally or is cancelled, so the visible
            // list and the saved order stay the same.
            viewModel.setTabOrder(items.toList())
        },
        {
            dragIndex.value = -1
            dragOffset.value = 0f
            viewModel.setTabOrder(items.toList())
        },
        { change, dragAmount ->
        change.consume()
        dragOffset.value += dragAmount.y
        when {
            // With rowHpx 100, an offset of 60 moves the row down one index and leaves -40, so the
            // row keeps following the finger.
            dragOffset.value > rowHpx / 2 && dragIndex.value < items.lastIndex -> {
                items.move(dragIndex.value, dragIndex.value + 1)
                dragIndex.value += 1
                dragOffset.value -= rowHpx
            }
            dragOffset.value < -rowHpx / 2 && dragIndex.value > 0 -> {
                items.move(dragIndex.value, dragIndex.value - 1)
                dragIndex.value -= 1
                dragOffset.value += rowHpx
            }
        }
    })
}
