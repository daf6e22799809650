/*
 * Draws one row per tab key in the list, in list order, and marks the row whose index equals
 * dragIndex as the one being dragged. That row is drawn above its neighbours, moved vertically by
 * dragOffset and given a different surface colour. Drag gestures on each row's handle go to
 * detectPageRowDrag, which receives the same list, drag state, view model and row height in
 * pixels. Here those states are only read, so rows move only through what that handler writes.
 * Switch changes go to viewModel.setTabHidden, and the hidden state is read back from
 * settings.hiddenTabs.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.fenranix.app.data.model.UserSettings
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

/**
 * Reorderable page-tab rows: each row has a drag handle, the tab's icon and label,
 * and a switch that shows or hides the tab ("stream" always stays visible).
 */
@Composable
internal fun PageLayoutRows(
    items: SnapshotStateList<String>,
    settings: UserSettings,
    rowH: Dp,
    tokens: ThemeTokens,
    dragIndex: MutableState<Int>,
    dragOffset: MutableState<Float>,
    viewModel: AppViewModel,
    rowHpx: Float,
) {
    items.forEachIndexed { i, key ->
        val isDragging = i == dragIndex.value
        // "stream" is never treated as hidden, even when it appears in hiddenTabs.
        val hidden = key != "stream" && key in settings.hiddenTabs
        // The translation moves the dragged row only when drawn, not in layout, so the other rows
        // keep their slots until the list itself changes; the zIndex keeps the dragged row painted
        // over the rows it overlaps.
        Row(
            Modifier
                .fillMaxWidth()
                .height(rowH)
                .zIndex(if (isDragging) 1f else 0f)
                .graphicsLayer { translationY = if (isDragging) dragOffset.value else 0f }
                .background(if (isDragging) tokens.surface3 else tokens.surface)
                .padding(horizontal = 12.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(38.dp)
                    .pointerInput(key) {
                        // Keyed on the tab key, so the gesture handler restarts whenever a
                        // different tab ends up at this position.
                        detectPageRowDrag(items, key, dragIndex, dragOffset, viewModel, rowHpx)
                    },
                contentAlignment = Alignment.Center,
            ) { AppIcon("drag", tint = tokens.text3, size = 20) }
            Box(
                Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(tokens.accentSoft),
                contentAlignment = Alignment.Center,
            ) { AppIcon(tabIcon(key), tint = tokens.accentInk, size = 16) }
            Text(
                tabLabel(key),
                Modifier.weight(1f),
                color = if (hidden) tokens.text3 else tokens.text,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The switch is on when the tab is visible, so turning it off calls setTabHidden(key,
            // true); "stream" shows as on and cannot be toggled.
            Switch(
                checked = key == "stream" || !hidden,
                onCheckedChange = { v -> viewModel.setTabHidden(key, !v) },
                enabled = key != "stream",
            )
        }
        // Dividers go only between rows: with three items, one follows index 0 and one follows
        // index 1.
        if (i != items.lastIndex) {
            Box(Modifier.fillMaxWidth().padding(start = 12.dp).height(1.dp).background(tokens.border))
        }
    }
}
