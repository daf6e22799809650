/*
 * Maps each string in a list of lines to one Compose element, chosen by its leading marker:
 * headings, bold lines, rules, bullets, blank spacers or plain text. The caller supplies an index,
 * and the item reads lines[index], so the index must lie in 0 until lines.size or the lookup
 * throws. The checks in the when run top to bottom, and the first match decides how the line is
 * drawn.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.theme.ThemeTokens

// Renders one line of the markdown-like credit text.
class CreditSubLineItem(
    private val lines: List<String>,
    private val t: ThemeTokens
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = lines[index]
        when {
            // Second-level heading at 15 sp, extra-bold, with 12 dp above it; for example "##
            // Team" shows "Team".
            line.startsWith(prefix = "## ") -> {
                Text(
                    modifier = Modifier.padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 2.dp),
                    text = line.removePrefix(prefix = "## "),
                    color = t.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            // Top-level heading at 18 sp with only 4 dp below it, so it sits tight against the
            // content that follows.
            line.startsWith(prefix = "# ") -> {
                Text(
                    modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 4.dp),
                    text = line.removePrefix(prefix = "# "),
                    color = t.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            // Both markers are required, so "**Bold" with no closing pair falls through to plain
            // text and shows its asterisks. A line of just "**" also matches, because the prefix
            // and suffix overlap, and it renders as empty text.
            line.startsWith(prefix = "**") && line.endsWith(suffix = "**") -> {
                Text(
                    modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 0.dp),
                    text = line.removePrefix(prefix = "**").removeSuffix(suffix = "**"),
                    color = t.text,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Any line beginning with three dashes becomes a 1 dp rule with 10 dp above and below;
            // the rest of the line is ignored.
            line.startsWith(prefix = "---") -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp)
                        .height(1.dp)
                        .background(t.border)
                )
            }
            // The bullet glyph and the stripped text sit 6 dp apart, both in the secondary text
            // colour.
            line.startsWith(prefix = "- ") -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = "\u2022",
                        color = t.text2,
                        fontSize = 13.sp
                    )
                    Text(
                        text = line.removePrefix(prefix = "- "),
                        color = t.text2,
                        fontSize = 13.sp
                    )
                }
            }
            // Code fence markers are not shown.
            line.startsWith(prefix = "```") -> {}
            // Whitespace-only lines become a 2 dp gap rather than an empty text line.
            line.isBlank() -> {
                Spacer(modifier = Modifier.height(2.dp))
            }
            else -> {
                // Unmatched lines print verbatim with a 20 sp line height, including any inline
                // markers in the middle of the line.
                Text(
                    text = line,
                    color = t.text2,
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            }
        }
    }

}
