/*
 * Renders one row of a lazy market-chat list. It takes the session at `index` from `items` and
 * shows a 44dp avatar built from the buyer's initial, the buyer name and last message (each
 * clipped to one line), and the time of the last message. A hairline divider follows the row.
 * Tapping the row runs `MarketChatOpenAction`, built from the view model, the session and
 * `itemId`.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.MarketChatSession
import com.fenranix.app.ui.components.UserAvatar
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun LazyItemScope.MarketChatsSubItem(
    items: List<MarketChatSession>,
    viewModel: AppViewModel,
    itemId: String,
    t: ThemeTokens,
    index: Int,
) {
    // Indexing throws if `index` is outside `items`, so the caller must pass a position that
    // exists in the list it hands in.
    val c = items[index]
    // The 16dp horizontal padding, the 44dp avatar and the 12dp spacing put the text column at 16
    // + 44 + 12 = 72dp, which is why the divider below starts at 72dp, so it lines up with the
    // text.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = MarketChatOpenAction(viewModel, c, itemId))
                .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `take(1)` yields an empty initial rather than throwing when `buyerName` is empty.
        UserAvatar(
            avatar = "",
            initial = c.buyerName.take(1),
            size = 44,
            placeholderColor = t.text2,
        )
        // Weight 1f gives this column all the width left over, so a long name or message is cut to
        // one line while the time at the end keeps its natural width.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                c.buyerName,
                color = t.text,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Spacer(Modifier.height(3.dp))
            Text(c.lastMessage, color = t.text3, fontSize = 12.5.sp, maxLines = 1)
        }
        // The time is right-aligned only because the weighted column before it absorbs the spare
        // space.
        Text(marketTime(c.lastAt), color = t.text3, fontSize = 11.sp)
    }
    // Thin separator indented past the avatar.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 72.dp)
            .height(0.5.dp)
            .background(t.border),
    )
}
