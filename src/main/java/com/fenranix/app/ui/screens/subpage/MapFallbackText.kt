/*
 * Shows a muted notice centred in its enclosing Box, saying the map component is unavailable and
 * to use the list below.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun BoxScope.MapFallbackText(tokens: ThemeTokens) {
    Text("地图组件不可用，请在下方列表查看与导航", color = tokens.text3, fontSize = 13.sp, modifier = Modifier.align(Alignment.Center))
}
