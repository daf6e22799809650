/*
 * Renders one line of a legal document, written in a small Markdown subset, as a Compose element
 * inside a lazy list item. The caller passes the whole line list and an index. The line's leading
 * marker picks heading, bold, rule, bullet, skipped fence, gap or body styling, with colours taken
 * from the given ThemeTokens.
 */
package com.fenranix.app.ui.screens.auth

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.theme.ThemeTokens

/** 把 Markdown 的"约定子集"转成分行 Composable。 */
@Composable
internal fun LazyItemScope.LegalDocLine(lines: List<String>, t: ThemeTokens, idx: Int) {
    // idx must lie in 0 until lines.size, or the list access throws.
    val raw = lines[idx]
    when {
        // For example, "## Terms" renders "Terms" at 15sp. "# " can't match such a line because
        // its second character is '#', so the two heading checks could be in either order.
        raw.startsWith("## ") -> Text(raw.removePrefix("## "), color = t.text, fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 12.dp, bottom = 2.dp))
        raw.startsWith("# ") -> Text(raw.removePrefix("# "), color = t.text, fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(bottom = 4.dp))
        // The line must both start and end with "**". A bare "**" also matches and renders empty
        // bold text.
        raw.startsWith("**") && raw.endsWith("**") -> Text(raw.removePrefix("**").removeSuffix("**"),
            color = t.text, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        raw.startsWith("---") -> Box(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)
            .height(1.dp).background(t.border))
        raw.startsWith("- ") -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            Text("•", color = t.text2, fontSize = 13.sp)
            Text(raw.removePrefix("- "), color = t.text2, fontSize = 13.sp)
        }
        // Only the fence line itself is dropped. Lines between fences still go through these same
        // checks.
        raw.startsWith("```") -> Unit   // fence 行不渲染
        // Indented lines match no prefix and fall through to plain text.
        raw.isBlank() -> Spacer(Modifier.height(2.dp))
        else -> Text(raw, color = t.text2, fontSize = 13.sp, lineHeight = 20.sp)
    }
}
