/*
 * Lists every market item whose sellerId equals refId as a seller's home page. No separate seller
 * record is read: the header takes the name, badges, college and colour from the first matching
 * item. With no items the header is skipped and an empty-state item is shown instead. The list is
 * re-filtered on each recomposition of the collected state.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.MarketItem
import com.fenranix.app.ui.components.UserAvatar
import com.fenranix.app.ui.components.VerifyBadges
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/** 卖家主页：卖家的名字、认证与学院，和其全部在售商品；refId 是卖家 id。 */
@Composable
fun SellerHomeSub(viewModel: AppViewModel, refId: String) {
    val t = LocalTokens.current
    val state by viewModel.state.collectAsState()
    val items = state.data.market.filter { it.sellerId == refId }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The header exists only when at least one item matches, because it is built from that
        // item's seller fields.
        items.firstOrNull()?.let { first ->
            item {
                Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The avatar gets an empty uri and shows the first character of the seller
                    // name on the item's colour.
                    UserAvatar("", first.sellerName.take(1), 52, placeholderColor = first.color)
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(first.sellerName.ifBlank { "卖家" }, color = t.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                            VerifyBadges(first.sellerRealName, first.sellerSchoolVerified, true)
                        }
                        // A blank college is dropped. For example, no college and 3 items show
                        // just "在售 3 件".
                        Text(listOf(first.sellerCollege, "在售 ${items.size} 件").filter { it.isNotBlank() }.joinToString(" · "), color = t.text3, fontSize = 12.5.sp)
                    }
                }
            }
        }
        if (items.isEmpty()) item { with(SellerHomeEmptyItem(t)) { Item() } }
        // There is one row per item, and row i renders items[i]. The key function passed in reads
        // each item's id.
        items(
            items.size, SellerHomeItemsKeyLambda({ (it as MarketItem).id }, items),
            SellerHomeItemsContentTypeLambda(SellerHomeItemsNullLambda, items),
        ) { i -> SellerHomeSubItem(items[i], t, viewModel) }
    }
}
