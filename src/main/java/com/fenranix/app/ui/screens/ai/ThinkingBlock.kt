/*
 * Shows the model's reasoning text behind a tappable header that gives its state and a chevron.
 * While the block is open, the text sits beside a thin vertical rule. The open flag is local
 * state: it starts equal to isStreaming and resets to it whenever isStreaming changes.
 */
package com.fenranix.app.ui.screens.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.ThemeTokens

/** 深度思考过程：生成中展开，生成结束后收起，点标题切换。 */
@Composable
internal fun ThinkingBlock(thinking: String, isStreaming: Boolean, tokens: ThemeTokens) {
    // Keyed on isStreaming, so the block folds itself once the reply is done.
    var open by remember(isStreaming) { mutableStateOf(isStreaming) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The whole header row is the tap target. A toggle made during streaming is lost when
        // streaming ends, because remember re-runs then.
        Row(
            Modifier.clickable { open = !open },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            AppIcon("sparkle", tint = tokens.accent, sizeDp = 14)
            Text(
                if (isStreaming) "深度思考中…" else "已深度思考",
                color = tokens.text2, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
            )
            AppIcon(if (open) "chevron-down" else "chevron-right", tint = tokens.text3, sizeDp = 14)
        }
        if (open) {
            // IntrinsicSize.Min makes the row as tall as its text, so the rule's fillMaxHeight
            // matches the text height and does not fill the parent.
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.width(2.dp).fillMaxHeight().background(tokens.border2))
                // Trimming drops blank lines at the start and end of the streamed text, so they
                // add no empty space.
                Text(thinking.trim(), color = tokens.text3, fontSize = 12.5.sp, lineHeight = 18.sp,
                    modifier = Modifier.padding(vertical = 2.dp))
            }
        }
    }
}
