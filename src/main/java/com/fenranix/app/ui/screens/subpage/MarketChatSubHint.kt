/*
 * Draws the placeholder line shown in a chat's lazy list, centred across the full width. It sits
 * 30dp below the item above it and uses the theme's tertiary text colour. Because it is an object
 * with an invoke operator, a lazy item block can call it directly with its LazyItemScope.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.ui.theme.ThemeTokens

internal class MarketChatSubHint(
    private val tokens: ThemeTokens,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            "发条消息开始协商吧～",
            Modifier
                .fillMaxWidth()
                .padding(top = 30.dp),
            color = tokens.text3,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}
