/*
 * Draws a centred placeholder saying there are no campus wall posts yet: a large icon in the muted
 * text3 colour above a bold message in text2, both taken from the theme tokens.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun WallEmptyState(
    tokens: ThemeTokens
) {
    // Full width with centred children keeps the block horizontally centred, the top padding
    // pushes it down, and 10dp separates icon and text.
    Column(Modifier.fillMaxWidth().padding(top = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        AppIcon("message-square", tint = tokens.text3, size = 48)
        Text("暂无校园墙动态", color = tokens.text2, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
