/*
 * Renders one editable row per class period from a shared list of start/end string pairs. Each
 * edit is written straight back into that list, so Compose recomposes the rows, and thin dividers
 * separate them.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun ColumnScope.CampusSlots(slots: SnapshotStateList<Pair<String, String>>, tokens: ThemeTokens) {
    // Row labels count from one, so index 0 shows 1. An empty list renders nothing.
    slots.forEachIndexed { i, slot ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("第 ${i + 1} 节", Modifier.width(58.dp), color = tokens.text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            // Pair is immutable, so the whole pair at index i is replaced. Re-reading slots[i]
            // keeps the current end value rather than the one captured when this row was composed.
            TimeField(slot.first) { slots[i] = it to slots[i].second }
            Text("—", Modifier.padding(horizontal = 8.dp), color = tokens.text3, fontSize = 14.sp)
            TimeField(slot.second) { slots[i] = slots[i].first to it }
        }
        // Dividers go only between rows, so a single slot gets none.
        if (i != slots.lastIndex) Box(Modifier.fillMaxWidth().padding(start = 14.dp).height(1.dp).background(tokens.border))
    }
}
