/*
 * Places one fixed grey notice, centred, as a single lazy-list item in the seller's listing
 * section. Only the text colour comes from the theme, and the caller decides when the item
 * appears.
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

/**
 * seller-home 商品区块空状态
 */
internal class SellerHomeEmptyItem(
    private val t: ThemeTokens,
) {
    @Composable
    fun LazyItemScope.Item() {
                        // fillMaxWidth with TextAlign.Center centres the text across the whole
                        // row, and the top padding keeps it clear of the content above.
                        Text(
                            "该卖家暂无在售商品",
                            modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                            color = t.text3, fontSize = 13.sp, textAlign = TextAlign.Center,
                        )
    }
}
