package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.MarkdownText
import com.fenranix.app.ui.components.RemoteImage
import com.fenranix.app.ui.components.UserAvatar
import com.fenranix.app.ui.components.VerifyBadges
import com.fenranix.app.ui.screens.files.ConfirmDialog
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens

/**
 * 商品详情：图片、价格与浏览量、商品信息、描述和卖家；收藏与「我想要」（进会话）。
 * 打开即记一次浏览（服务器计数，卖家本人不计）。卖家本人看到的是买家消息、编辑与下架。
 */
@Composable
fun MarketDetailSub(viewModel: AppViewModel, refId: String) {
    val t = LocalTokens.current
    val state by viewModel.state.collectAsState()
    val uriHandler = LocalUriHandler.current
    val confirmDelete = remember { mutableStateOf(false) }
    LaunchedEffect(refId) { viewModel.recordMarketView(refId) }
    val item = state.data.market.firstOrNull { it.id == refId }
    if (item == null) {
        BodyPad { Text("该商品不存在或已下架", color = t.text3, fontSize = 14.sp, modifier = Modifier.padding(6.dp)) }
        return
    }
    val mine = item.sellerId.isNotBlank() && item.sellerId == state.user?.id
    val fav = item.id in state.settings.favoriteMarketIds
    BodyPad {
        if (item.images.isEmpty()) {
            Box(Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(18.dp)).background(item.color.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
                AppIcon("image", tint = item.color, size = 48)
            }
        } else {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                item.images.forEach { url ->
                    RemoteImage(url, viewModel, Modifier.size(220.dp).clip(RoundedCornerShape(16.dp)).background(item.color.copy(alpha = 0.1f)), color = item.color)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Text(item.title, color = t.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("¥${item.price}", color = t.accent, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            if (item.origPrice.isNotBlank()) {
                Text("原价 ¥${item.origPrice}", color = t.text3, fontSize = 12.sp, textDecoration = TextDecoration.LineThrough)
            }
            Spacer(Modifier.weight(1f))
            AppIcon("eye", tint = t.text3, size = 15)
            Text("${item.views} 次浏览", color = t.text3, fontSize = 12.sp)
        }
        val info = listOf("tag" to ("分类" to item.sub), "star" to ("成色" to item.condition), "share" to ("交易方式" to item.tradeMethod))
            .filter { it.second.second.isNotBlank() }
        if (info.isNotEmpty()) {
            SubSection("商品信息")
            Panel { info.forEachIndexed { i, (icon, row) -> NavRow(icon, t.accent, row.first, value = row.second, isLast = i == info.lastIndex) } }
        }
        if (item.desc.isNotBlank()) {
            SubSection("描述")
            Panel { Box(Modifier.padding(15.dp)) { MarkdownText(item.desc, t.text, t.surface3, fontSize = 14.sp, model = viewModel) } }
        }
        SubSection("卖家")
        Panel {
            Row(
                Modifier.fillMaxWidth().clickable { viewModel.pushSub("seller-home", item.sellerName.ifBlank { "卖家主页" }, item.sellerId) }
                    .padding(horizontal = 15.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                UserAvatar("", item.sellerName.take(1), 40, placeholderColor = item.color)
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(item.sellerName.ifBlank { "卖家" }, color = t.text, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                        VerifyBadges(item.sellerRealName, item.sellerSchoolVerified, true)
                    }
                    if (item.sellerCollege.isNotBlank()) Text(item.sellerCollege, color = t.text3, fontSize = 12.sp)
                }
                AppIcon("chevron-right", tint = t.text3, size = 18)
            }
        }
        if (item.buyUrl.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Panel {
                NavRow("link", t.accent, "购买链接", subtitle = item.buyUrl, isLast = true) {
                    runCatching { uriHandler.openUri(item.buyUrl) }.onFailure { viewModel.showToast("无法打开该链接", "link") }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PrimaryBtn(if (fav) "已收藏" else "收藏", icon = "heart", color = Brand.danger, danger = !fav, modifier = Modifier.weight(1f)) {
                viewModel.toggleMarketFavorite(item.id)
            }
            if (mine) PrimaryBtn("买家消息", icon = "chat", modifier = Modifier.weight(1f)) { viewModel.pushSub("market-chats", "买家消息", item.id) }
            else PrimaryBtn("我想要", icon = "chat", modifier = Modifier.weight(1f)) {
                viewModel.pushSub("market-chat", "与${item.sellerName.ifBlank { "卖家" }}协商", item.id)
            }
        }
        if (mine) {
            SubSection("管理")
            Panel {
                NavRow("edit", title = "编辑商品") { viewModel.pushSub("market-edit", "编辑商品", item.id) }
                NavRow("trash", title = "下架并删除", isLast = true, danger = true) { confirmDelete.value = true }
            }
        }
    }
    if (confirmDelete.value) {
        ConfirmDialog("删除商品", "确定下架并删除「${item.title}」吗？此操作不可撤销。", { confirmDelete.value = false }) {
            confirmDelete.value = false
            viewModel.deleteMarketItem(item.id)
            viewModel.popSub()
        }
    }
}
