/*
 * Draws each map point as a tappable row with a pin badge, its name, its category and its
 * coordinates, ending in a chevron. Tapping a row hands a fixed route key plus the point's name
 * and id to push, so the caller does the navigating. Thin divider lines separate the rows.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.MapPoint
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun AdminCampusMapPoints(
    points: List<MapPoint>,
    push: (String?, String?, String?) -> Unit,
    tokens: ThemeTokens,
) {

    // The index is used only to leave out the divider after the last row, and an empty list draws
    // nothing.
    points.forEachIndexed { index, p ->
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { push("admin-map-point", p.name, p.id) }
                .padding(horizontal = 14.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(tokens.accentSoft),
                contentAlignment = Alignment.Center,
            ) { AppIcon("map-pin", color = tokens.accentInk, size = 18) }
            Column(Modifier.weight(1f)) {
                Text(p.name, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, color = tokens.text)
                Text(
                    "${p.category.ifBlank { "未分类" }} · ${"%.5f".format(p.lng)}, ${"%.5f".format(p.lat)}",
                    fontSize = 12.sp,
                    color = tokens.text2,
                )
            }
            AppIcon("chevron-right", color = tokens.text3, size = 17)
        }
        // With one point, lastIndex is 0, so no divider is drawn. The 60.dp start padding insets
        // the line instead of running it full width.
        if (index != points.lastIndex) Box(
            Modifier
                .fillMaxWidth()
                .padding(start = 60.dp)
                .height(1.dp)
                .background(tokens.border),
        )
    }
}
