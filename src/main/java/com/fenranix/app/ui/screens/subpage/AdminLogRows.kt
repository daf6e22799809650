/*
 * Renders log lines as small secondary-colour text rows, with a one-dp border-colour divider
 * between neighbouring lines.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.theme.ThemeTokens

internal class AdminLogRows(
    private val logs: List<String>,
    private val t: ThemeTokens,
) {
    @Composable operator fun ColumnScope.invoke() {
        // asReversed walks the list back to front, so the last list entry is drawn at the top;
        // with logs a, b, c the order shown is c, b, a.
        val reversed = logs.asReversed()
        reversed.forEachIndexed { i, line ->
            Text(
                line,
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                color = t.text2,
                fontSize = 12.5.sp,
            )
            // The divider is skipped after the final drawn line, so three lines get two dividers;
            // an empty list draws nothing.
            if (i != reversed.lastIndex) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(t.border))
            }
        }
    }
}
