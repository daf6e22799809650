/*
 * Renders an editable name for one entry of a snapshot-backed timeline list. Edits replace the
 * list element instead of changing the point, so Compose sees the change.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.TimelinePoint
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
fun TimelineNameField(
    point: TimelinePoint,
    tokens: ThemeTokens,
    index: Int,
    timeline: SnapshotStateList<TimelinePoint>,
) {
    BasicTextField(
        value = point.name,
        onValueChange = { timeline[index] = timeline[index].copy(name = it) },
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(color = tokens.text, fontSize = 14.sp),
        singleLine = true,
        cursorBrush = SolidColor(tokens.accent),
    )
}
