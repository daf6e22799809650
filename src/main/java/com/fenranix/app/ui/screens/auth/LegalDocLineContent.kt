/*
 * Turns one line of a plain-text document into Compose UI, choosing heading, bold, divider,
 * bullet, spacer or body styling from the line's leading and trailing markers. A lazy list calls
 * it once per item index, and it reads the line from the shared list. Colors come from the
 * supplied theme tokens.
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

/**
 * Renders one line of a legal document with light Markdown-style formatting.
 */
private class LegalDocLineContent(
    private val lines: List<String>,
    private val tokens: ThemeTokens,
) {
    /**
     * Looks up the line by index, so the index must be within the list's bounds. The first
     * matching marker branch wins.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val line = lines[index]
        when {
            // Second-level heading; "## Scope" displays "Scope" at 15sp with space above it.
            line.startsWith("## ") ->
                Text(
                    line.removePrefix("## "),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = tokens.text,
                    modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
                )
            line.startsWith("# ") ->
                Text(
                    line.removePrefix("# "),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = tokens.text,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            // A line wrapped in double asterisks becomes bold text with both markers removed. For
            // example, "**Terms**" displays as "Terms".
            line.startsWith("**") && line.endsWith("**") ->
                Text(
                    line.removePrefix("**").removeSuffix("**"),
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                    color = tokens.text,
                    modifier = Modifier.padding(top = 8.dp),
                )
            // Any line starting with three dashes becomes a 1dp divider, and any text after the
            // dashes is not shown.
            line.startsWith("---") ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp)
                        .height(1.dp)
                        .background(color = tokens.border),
                )
            line.startsWith("- ") ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Text("•", fontSize = 13.sp, color = tokens.text2)
                    Text(line.removePrefix("- "), fontSize = 13.sp, color = tokens.text2)
                }
            // Fence lines render nothing. Lines between fences are still styled one by one, since
            // each line is handled alone.
            line.startsWith("```") -> Unit
            // Empty or whitespace-only lines become a small 2dp gap.
            line.isBlank() -> Spacer(Modifier.height(2.dp))
            else -> Text(line, fontSize = 13.sp, color = tokens.text2, lineHeight = 20.sp)
        }
    }
}
