/*
 * Draws the tappable bar used as the first item of the campus wall list. CampusWallHeader builds a
 * CampusWallComposeBar from the theme tokens and view model, then invokes it with its receiver
 * LazyItemScope. The bar is a full-width rounded row with an edit icon, a prompt text and a plus
 * icon, all tinted with tokens.accent. A tap anywhere on the row calls viewModel.pushSub with the
 * "wall-new" route.
 */
package com.fenranix.app.ui.screens.notices

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

private class CampusWallComposeBar(
    private val tokens: ThemeTokens,
    private val viewModel: AppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Keyed on viewModel, so clickable gets the same lambda on each recomposition until the
        // view model changes.
        val onClick = remember(viewModel) { { viewModel.pushSub("wall-new", "发帖") } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(tokens.accentSoft)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            AppIcon(
                name = "edit",
                tint = tokens.accent,
                size = 19.dp
            )
            Text(
                text = "分享点什么…",
                color = tokens.accent,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            AppIcon(
                name = "plus",
                tint = tokens.accent,
                size = 18.dp
            )
        }
    }
}

/** 校园墙列表的首个 item：发帖条。 */
@Composable
internal fun LazyItemScope.CampusWallHeader(tokens: ThemeTokens, viewModel: AppViewModel) =
    CampusWallComposeBar(tokens, viewModel)(this)
