/*
 * Lists a user's market items as tappable cards, each showing a thumbnail or a placeholder icon,
 * the title, subtitle and price, plus a trailing chevron, with all colours taken from the passed
 * theme tokens.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.MarketItem
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.RemoteImage
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

/**
 * One card per item: tapping a card uses the handler returned by MarketDetailClick for that view
 * model and item.
 */
@Composable
internal fun UserProfileMarketTab(
    items: List<MarketItem>,
    t: com.fenranix.app.ui.theme.ThemeTokens,
    viewModel: AppViewModel,
) {
    // Without a key argument, rows are identified by list position, so reordering the list
    // re-binds rows by index.
    LazyColumn {
        items(items) { mi ->
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(t.surface)
                    .border(1.dp, t.border, RoundedCornerShape(16.dp))
                    .clickable(onClick = MarketDetailClick(viewModel, mi))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The 64dp square is tinted with the item's colour at 10% alpha, so an image that
                // fails to load still leaves a coloured tile.
                Box(Modifier.size(64.dp).clip(RoundedCornerShape(12.dp))
                    .background(mi.color.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center) {
                    // Only the first image is shown; an empty image list falls back to a generic
                    // icon in the item colour at 45% alpha.
                    val img = mi.images.firstOrNull()
                    if (img != null) {
                        RemoteImage(img, viewModel, Modifier.fillMaxSize(), ContentScale.Crop)
                    } else {
                        AppIcon("image", tint = mi.color.copy(alpha = 0.45f), size = 26)
                    }
                }
                // Weight 1 gives the text column whatever width remains after the thumbnail and
                // chevron, so long titles wrap to two lines instead of pushing the chevron off the
                // card.
                Column(Modifier.weight(1f)) {
                    Text(mi.title, color = t.text, fontWeight = FontWeight.Bold,
                        fontSize = 14.sp, maxLines = 2)
                    Spacer(Modifier.height(3.dp))
                    Text(mi.sub, color = t.text3, fontSize = 11.5.sp, maxLines = 1)
                    Spacer(Modifier.height(6.dp))
                    // The price is inserted through string templating with no rounding or grouping
                    // applied.
                    Text("¥${mi.price}", color = t.accent, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                }
                AppIcon("chevron-right", tint = t.text3, size = 18)
            }
        }
    }
}
