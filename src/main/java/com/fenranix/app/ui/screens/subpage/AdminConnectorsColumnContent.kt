/*
 * Renders admin connectors as stacked rows inside a caller's Column: an icon tile, name with
 * version badge, a meta line, a status pill and, for super users, a chevron. Rows become clickable
 * only when isSuper is true, and a click hands the connector to the push callback. Thin dividers
 * separate consecutive rows, and an empty list draws nothing.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.AdminConnector
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.ThemeTokens

/**
 * Holds the list, the permission flag, the navigation callback and the theme tokens, so the UI is
 * fixed for one set of constructor arguments.
 */
internal class AdminConnectorsColumnContent(
    private val connectors: List<AdminConnector>,
    private val isSuper: Boolean,
    private val push: (String, String?, String?) -> Unit,
    private val tokens: ThemeTokens,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        connectors.forEachIndexed { index, connector ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (isSuper) Modifier.clickable {
                        // Pushes the edit route with the connector's name as the first argument
                        // and its id as the second; the order must match whatever the push
                        // receiver expects.
                        push("admin-connector-edit", connector.name, connector.id)
                    } else Modifier)
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(tokens.accentSoft),
                    contentAlignment = Alignment.Center,
                ) { AppIcon("play", color = tokens.accentInk, size = 18) }
                // Weight 1f makes the text column take all leftover width, which pushes the pill
                // and chevron to the row's end edge.
                Column(Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(connector.name, color = tokens.text, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                        Text(
                            connector.ver, color = tokens.text3, fontSize = 11.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(5.dp))
                                .background(tokens.surface3)
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                        )
                    }
                    Text(
                        "${connector.auth} · ${connector.size} · 更新于 ${connector.updated}",
                        color = tokens.text2, fontSize = 12.sp,
                    )
                }
                // The when has no else branch, so any status other than these three strings shows
                // no pill.
                when (connector.status) {
                    "enabled" -> AdminPill("已启用", "green")
                    "disabled" -> AdminPill("已停用", "neutral")
                    "update" -> AdminPill("可更新", "orange")
                }
                // The chevron appears only when the row is clickable, so it signals that tapping
                // does something.
                if (isSuper) AppIcon("chevron-right", color = tokens.text3, size = 17)
            }
            // Compares with lastIndex so dividers go only between rows; with three connectors,
            // indices 0 and 1 get one and index 2 does not.
            if (index != connectors.lastIndex) {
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
}
