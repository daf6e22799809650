/*
 * Draws a tappable row for each notice source, showing a bell badge, the channel name with its
 * list URL, an enabled or disabled pill and a trailing chevron. A tap calls the caller's push
 * callback, which owns what happens next. Thin dividers go between rows but never after the last
 * one, so the rows fit into a surrounding card or column.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.NoticeSource
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun ColumnScope.NoticeSourceRows(
    sources: List<NoticeSource>,
    push: (String, String, String) -> Unit,
    tokens: ThemeTokens,
) {
    // The index is kept only so the divider check below can skip the last source.
    sources.forEachIndexed { i, source ->
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // The channel value is passed as both the second and third arguments, so two
                    // sources with the same channel give identical calls.
                    push("admin-notice-source", source.channel, source.channel)
                }
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(tokens.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon("bell", tint = tokens.accentInk, sizeDp = 18)
            }
            // A weight of 1 lets this column take the width the fixed-size badge, pill and chevron
            // leave over, so a long URL is cut short here and does not push them off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    source.channel,
                    color = tokens.text,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold,
                )
                // ifBlank swaps in a fixed placeholder when the URL is empty or only whitespace,
                // so the second line never renders as an empty gap.
                Text(
                    source.listUrl.ifBlank { "未配置列表页" },
                    color = tokens.text2,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The enabled flag picks both the pill's label and its color key, so the two always
            // agree.
            AdminPill(if (source.enabled) "启用" else "停用", if (source.enabled) "green" else "neutral")
            AppIcon("chevron-right", tint = tokens.text3, sizeDp = 17)
        }
        // Divider between rows, indented past the icon
        if (i != sources.lastIndex) {
            // Only the start padding is inset. With three sources, dividers follow indexes 0 and
            // 1, and none follows index 2.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 60.dp)
                    .height(1.dp)
                    .background(tokens.border)
            )
        }
    }
}
