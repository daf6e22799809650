/*
 * Renders one market item as a tappable card row with a tinted placeholder thumbnail, a title,
 * subtitle and price column, and a trailing chevron. Colors come from the theme tokens and the
 * item's own color, and a tap is handled by the handler that SellerHomeMarketClick builds from the
 * view model and item.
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

import com.fenranix.app.data.model.MarketItem
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun SellerHomeSubItem(item: MarketItem, tokens: ThemeTokens, vm: AppViewModel) {
    // Clip comes before background so the fill follows the rounded corners. Clickable comes before
    // padding, so the padding area is also tappable.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(tokens.surface)
            .border(1.dp, tokens.border, RoundedCornerShape(16.dp))
            .clickable(onClick = SellerHomeMarketClick(vm, item))
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // The thumbnail is a placeholder icon, not a loaded image. Its tint is the item color at
        // 10% alpha behind the icon at 45%.
        Box(Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)).background(item.color.copy(alpha = .1f)), contentAlignment = Alignment.Center) {
            AppIcon(name = "image", color = item.color.copy(alpha = .45f), size = 26)
        }
        // weight(1f) gives the text whatever width the 64dp box, the 18dp chevron and the two 12dp
        // gaps leave, so long text cannot push the chevron out of the row.
        Column(Modifier.weight(1f)) {
            // Text past two lines is clipped because no ellipsis overflow is set. The subtitle
            // below is cut the same way after one line.
            Text(item.title, color = tokens.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                maxLines = 2)
            Spacer(Modifier.height(3.dp))
            Text(item.sub, color = tokens.text3, fontSize = 11.5.sp, maxLines = 1)
            Spacer(Modifier.height(6.dp))
            // The price is shown as its own string form after the yen sign, with no number
            // formatting applied.
            Text("¥${item.price}", color = tokens.accent, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }
        // The chevron has no click handler of its own, so taps on it go to the whole row.
        AppIcon(name = "chevron-right", color = tokens.text3, size = 18)
    }
}
