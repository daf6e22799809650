/*
 * Shows a small pill-shaped label that reverses the order of the timeline list in place when
 * tapped. With fewer than two points, nothing is drawn at all.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.TimelinePoint
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
fun TimelineReverseButton(timeline: SnapshotStateList<TimelinePoint>, tokens: ThemeTokens) {
    // Reversing only makes sense with at least two points
    if (timeline.size >= 2) {
        Text(
            "⇅ 反转",
            color = tokens.accent,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(tokens.accentSoft)
                .clickable { timeline.reverse() }
                .padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}
