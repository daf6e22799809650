/*
 * Shared pieces for the admin console: shortcuts on AppViewModel and AppData, a grid layout that
 * works out its column count from the available width, and a tinted action card that takes its
 * colors from LocalTokens according to a tone name.
 */
package com.fenranix.app.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.AppData
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/** The console's cards that have no page of their own open one titled after the card. */
internal fun AppViewModel.setSubPage(title: String) = pushSub(title, title)

/** Homework is the events of type "homework". */
internal val AppData.homeworks: List<EventItem> get() = events.filter { it.eventType == "homework" }

/**
 * Cells of equal width, as many a row as fit at [minWidth] dp or more; the rest wrap to the next row.
 */
@Composable
fun F2FGrid(minWidth: Int, gap: Int = 10, content: @Composable () -> Unit) {
    Layout(content, Modifier.fillMaxWidth().padding(top = 14.dp)) { measurables, constraints ->
        val gapPx = gap.dp.roundToPx()
        // Counts how many minWidth cells fit with gaps between them. For example, maxWidth 1000
        // px, minWidth 150 px and gap 30 px give (1000+30)/(180) = 5 columns. The count is clamped
        // to at least 1 and to at most the number of children, so a few children share the full
        // width.
        val cols = ((constraints.maxWidth + gapPx) / (minWidth.dp.roundToPx() + gapPx))
            .coerceIn(1, measurables.size.coerceAtLeast(1))
        // With the numbers above, (1000 − 4·30)/5 = 176 px per cell. Integer division can leave a
        // few pixels unused at the right edge.
        val cellWidth = (constraints.maxWidth - gapPx * (cols - 1)) / cols
        // Every child is measured at exactly cellWidth, then split into rows of cols. chunked
        // never yields an empty row, so the maxOf below is safe.
        val rows = measurables.map { it.measure(Constraints.fixedWidth(cellWidth)) }.chunked(cols)
        val heights = rows.map { row -> row.maxOf { it.height } }
        // The height is the sum of the row heights plus one gap between each pair of rows; with no
        // children it is 0.
        layout(constraints.maxWidth, heights.sum() + gapPx * (rows.size - 1).coerceAtLeast(0)) {
            var y = 0
            rows.forEachIndexed { r, row ->
                row.forEachIndexed { c, cell -> cell.placeRelative(c * (cellWidth + gapPx), y) }
                // Moves down past the tallest cell of this row and one gap.
                y += heights[r] + gapPx
            }
        }
    }
}

/** A tinted card with an eyebrow line, a title, a short body and one action. */
@Composable
fun BriefingCard(
    eyebrow: String,
    title: String,
    body: String,
    icon: String,
    tone: String,
    actionLabel: String,
    onAction: () -> Unit,
) {
    val tk = LocalTokens.current
    // An unknown tone falls back to accent.
    val color = when (tone) {
        "violet" -> tk.accentDeep
        "green" -> tk.good
        "orange" -> tk.warn
        "red" -> tk.rose
        else -> tk.accent
    }
    // The one tone color tints the background at 8% alpha, the border at 22%, the icon tile at
    // 16%, and fills the action pill.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(color.copy(alpha = 0.08f))
            .border(1.dp, color.copy(alpha = 0.22f), RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                Modifier.size(28.dp).clip(RoundedCornerShape(9.dp)).background(color.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) { AppIcon(icon, color = color, size = 16) }
            Text(eyebrow, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Text(title, color = tk.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        Text(body, color = tk.text2, fontSize = 13.sp, lineHeight = 18.sp)
        Text(
            actionLabel,
            Modifier
                .padding(top = 4.dp)
                .clip(RoundedCornerShape(50))
                .background(color)
                .clickable(onClick = onAction)
                .padding(horizontal = 14.dp, vertical = 7.dp),
            color = tk.onAccent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
