/*
 * Draws the empty-state row for a lazy list: a centered column, 40dp below the top, holding a
 * 48-size tag icon and a bold message spaced 10dp apart, both colored from the given theme tokens.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.theme.ThemeTokens

class EmptySaleItemContent(private val tokens: ThemeTokens) {
    @Composable
    fun LazyItemScope.Content() {
        // fillMaxWidth gives the column the full row width, so CenterHorizontally centers the icon
        // and text across the list.
        Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            AppIcon("tag", tint = tokens.text3, size = 48)
            Text("暂无在售商品", color = tokens.text2, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
