/*
 * Renders the campus hub page: a title, a segmented switch, and one of three bodies picked by the
 * selected segment id. The bodies are a list of wall posts, a list of school notices, or a
 * two-column market grid. NoticesScreen keeps the selected id in local state and also reports it
 * to AppViewModel.setView. The bodies read their data from the view model's state, collected with
 * collectAsState, so a new state value recomposes what is on screen. Taps go back to the view
 * model: pushSub opens sub-pages, deleteWallPost removes a post and refreshNotices reloads
 * notices.
 */
package com.fenranix.app.ui.screens.notices

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.MarketItem
import com.fenranix.app.data.model.WallPost
import com.fenranix.app.ui.components.GlassSegment
import com.fenranix.app.ui.components.LiquidGlassSegmented
import com.fenranix.app.ui.components.UserAvatar
import com.fenranix.app.ui.components.VerifyBadges
import com.fenranix.app.ui.screens.files.ConfirmDialog
import com.fenranix.app.ui.screens.subpage.marketTime
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.MainPage
import com.fenranix.app.ui.state.PageLayouts
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/* ── Campus hub — sub-tabs 校园墙 / 校园通知 / 跳蚤市场 ── */

@Composable
fun NoticesScreen(viewModel: AppViewModel, view: String) {
    val t = LocalTokens.current
    val state by viewModel.state.collectAsState()
    // seg is keyed on view, so a new view passed in by the caller resets the selection, while taps
    // change it locally and also through setView for MainPage.NOTICES.
    var seg by remember(view) { mutableStateOf(view) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(top = 4.dp)) {
        Text("校园集市", color = t.text, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(14.dp))
        LiquidGlassSegmented(
            segments = PageLayouts.notices.map { GlassSegment(it.id, it.label) },
            selectedId = seg,
            onSelect = { id -> seg = id; viewModel.setView(MainPage.NOTICES, id) },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(18.dp))
        // Any id other than flea or notice shows the campus wall, including an id that matches
        // none of the segments.
        when (seg) {
            "flea" -> FleaMarket(viewModel)
            "notice" -> NoticeList(viewModel, state.data.events)
            else -> CampusWall(viewModel, state.data.wallPosts)
        }
    }
}

/**
 * Builds the wall as one lazy column: a header item first, then one item per post keyed by its id,
 * and an empty hint after the header when there are no posts.
 */
@Composable
private fun CampusWall(model: AppViewModel, posts: List<WallPost>) {
    val t = LocalTokens.current
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { CampusWallHeader(t, model) }
        // Lazy list keys must be unique, so two posts sharing an id would fail here;
        // CampusWallItemContent returns a content function that is then called with the item scope
        // and the index.
        items(posts.size, key = CampusWallKeyAt({ (it as WallPost).id }, posts), contentType = CampusWallTypeAt(CampusWallNullContentType, posts)) { i ->
            CampusWallItemContent(posts, model)(this, i)
        }
        if (posts.isEmpty()) item { EmptyHint("校园墙空空如也", "第一位发帖的人，去点左上角 ＋ 发布吧") }
    }
}

/**
 * Draws one wall post card. The whole card calls onOpen, but the author row and the like row have
 * their own clickable modifiers, and Compose delivers a tap to the innermost clickable element.
 */
@Composable
fun WallPostCard(p: WallPost, viewModel: AppViewModel, onOpen: () -> Unit, onLike: () -> Unit) {
    val t = LocalTokens.current
    // Only privShowCollege is read, but reading the collected state value means the card can
    // recompose when any part of that state changes.
    val privShowCollege = viewModel.state.collectAsState().value.settings.privShowCollege
    val canDelete = viewModel.canManageWall(p)
    // Both flags are remembered per post id, so if this card is shown for another post, the menu
    // and dialog start closed. The MutableState objects themselves are handed to NoticeMenuContent
    // below.
    val menuOpen = remember(p.id) { mutableStateOf(false) }
    val confirmOpen = remember(p.id) { mutableStateOf(false) }
    var menuExpanded by menuOpen
    var confirmDelete by confirmOpen
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(t.surface)
            .border(1.dp, t.border, RoundedCornerShape(20.dp)).clickable(onClick = onOpen).padding(15.dp),
    ) {
        // Opening the profile is disabled when authorId is blank, so pushSub is never called with
        // an empty id from here.
        Row(
            Modifier.clickable(enabled = p.authorId.isNotBlank()) {
                viewModel.pushSub("user-profile", p.authorName, p.authorId)
            },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UserAvatar(p.authorAvatar, p.authorName.take(1), 38, model = viewModel, placeholderColor = p.authorColor)
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(p.authorName, color = t.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    VerifyBadges(p.authorRealName, p.authorSchoolVerified, true)
                }
                // The college prefix appears only when the setting allows it and a college is set.
                // For example, college X posted two minutes ago shows as "X · 2 分钟前"; otherwise
                // only the relative time is shown.
                val college = if (privShowCollege && p.authorCollege.isNotBlank()) "${p.authorCollege} · " else ""
                Text("$college${relativeTime(p.createdAt)}", color = t.text3, fontSize = 11.5.sp)
            }
            if (p.topic.isNotBlank()) {
                Text(
                    p.topic, color = t.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(t.accentSoft)
                        .padding(horizontal = 9.dp, vertical = 3.dp),
                )
            }
            // The more menu and its delete path exist only when canManageWall returns true for
            // this post.
            if (canDelete) {
                Box {
                    com.fenranix.app.ui.components.AppIcon(
                        "more",
                        modifier = Modifier
                            .clip(CircleShape)
                            .clickable { menuExpanded = true }
                            .padding(2.dp),
                        tint = t.text3,
                        size = 18,
                    )
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // NoticeMenuContent receives the same state holders that back menuExpanded
                        // and confirmDelete, so any writes it makes show up here. The returned
                        // function is invoked with the menu's column scope.
                        NoticeMenuContent(menuOpen, viewModel, p, confirmOpen)(this)
                    }
                }
            }
        }
        // Deletion happens only from onConfirm. The flag is cleared before deleteWallPost is
        // called, and dismissing just closes the dialog.
        if (confirmDelete) {
            ConfirmDialog(
                title = "删除帖子",
                message = "确定删除这条校园墙帖子吗？此操作不可撤销。",
                onDismiss = { confirmDelete = false },
                onConfirm = {
                    confirmDelete = false
                    viewModel.deleteWallPost(p.id)
                },
            )
        }
        Spacer(Modifier.height(10.dp))
        com.fenranix.app.ui.components.MarkdownText(
            p.content, t.text, t.surface3, Modifier, 14.5.sp, t.accent, t.text, model = viewModel,
        )
        if (p.images.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // At most three images are drawn; further images are neither shown nor counted on
                // the card.
                p.images.take(3).forEach { url ->
                    com.fenranix.app.ui.components.RemoteImage(
                        url = url,
                        viewModel = viewModel,
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(p.authorColor.copy(alpha = 0.1f)),
                        scale = ContentScale.Crop,
                        color = p.authorColor,
                    )
                }
                // pad the row out to three cells so a 1-2 image post keeps the photos the
                // same width instead of stretching to fill the row
                repeat(3 - p.images.take(3).size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // Attachments are only counted here, not listed; the line is skipped entirely when there
        // are none.
        if (p.attachments.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                com.fenranix.app.ui.components.AppIcon("file", tint = t.text3, size = 14)
                Text("${p.attachments.size} 个附件", color = t.text3, fontSize = 11.5.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only the like row is clickable; the comment count beside it is display only.
            Row(
                Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onLike).padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                // liked only changes the colour, and both liked and likeCount come from the post
                // as given, so the card changes only when onLike leads to a new post value.
                com.fenranix.app.ui.components.AppIcon("heart", tint = if (p.liked) Brand.danger else t.text3, size = 17)
                Text("${p.likeCount}", color = if (p.liked) Brand.danger else t.text3, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                com.fenranix.app.ui.components.AppIcon("chat", tint = t.text3, size = 17)
                Text("${p.comments.size}", color = t.text3, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Shows notices taken from the events list. LaunchedEffect(Unit) runs each time this list enters
 * composition, so leaving the notice tab and coming back refreshes again.
 */
@Composable
private fun NoticeList(model: AppViewModel, events: List<EventItem>) {
    // Refresh the notices when the list is first shown.
    LaunchedEffect(Unit) { model.refreshNotices() }
    // Only school-sourced notices, newest first.
    val notices = remember(events) {
        // Recomputed only when the events list changes; sortedByDescending puts the largest
        // capturedAt first.
        events.filter { it.sourceKind == "school" }.sortedByDescending { it.capturedAt }
    }
    val t = LocalTokens.current
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // When the filtered list is empty, the hint is the only item, since the items call below
        // then adds nothing.
        if (notices.isEmpty()) item {
            EmptyHint("暂无校园通知", "点「我 → 添加通知来源」登录教务系统，抓取你学校的官方通知")
        }
        items(notices.size, key = NoticeItemKey({ it.id }, notices), contentType = NoticeItemContentType(NoticeNullContentType, notices)) { i ->
            val e = notices[i]
            // The click handler is built from the view model at tap time and applied to this
            // notice. The card shows the category, source, title, summary and displayTime as
            // given, with title and summary cut to two lines.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(t.surface)
                    .border(1.dp, t.border, RoundedCornerShape(20.dp))
                    .clickable { OpenNoticeHandler(model)(e) }.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.clip(CircleShape).background(t.accent).padding(horizontal = 8.dp, vertical = 2.dp)) {
                        Text(e.category, color = t.onAccent, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Text(e.sourceName, color = t.text3, fontSize = 11.sp)
                }
                Text(e.title, color = t.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                Text(e.summary, color = t.text2, fontSize = 12.sp, maxLines = 2)
                Text(e.displayTime, color = t.text3, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Market grid with two client-side filters: a category chip and a favourites toggle. Both are
 * plain remembered state without a key, so they reset whenever this body leaves composition, for
 * example on switching segments.
 */
@Composable
private fun FleaMarket(model: AppViewModel) {
    val t = LocalTokens.current
    val state by model.state.collectAsState()
    var onlyFav by remember { mutableStateOf(false) }
    var category by remember { mutableStateOf("全部") }
    // The first entry is the match-all choice: when it is selected, the category test in the
    // filter below passes for every item.
    val cats = listOf("全部", "电子数码", "学习资料", "出行", "生活电器")
    val favIds = state.settings.favoriteMarketIds
    // The filter runs on every recomposition. For example, with favourites on and the 出行 chip,
    // only items whose id is in favIds and whose sub contains 出行 are kept; with favourites off and
    // the first chip, everything is kept.
    val items = state.data.market.filter { item ->
        (!onlyFav || item.id in favIds) &&
            (category == "全部" || item.sub.contains(category))
    }
    Column(Modifier.fillMaxSize()) {
        // Entry to publish a listing.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(t.accentSoft)
                .clickable { model.pushSub("market-new", "发布商品") }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            com.fenranix.app.ui.components.AppIcon("tag", tint = t.accent, size = 19)
            Text("发布闲置好物…", color = t.accent, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            com.fenranix.app.ui.components.AppIcon("plus", tint = t.accent, size = 18)
        }
        Spacer(Modifier.height(14.dp))
        // The chips and the favourites toggle share one horizontally scrolling row, so they remain
        // reachable when they are wider than the screen.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            cats.forEach { c ->
                val on = c == category
                Text(
                    c, color = if (on) t.onAccent else t.text2, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(if (on) t.accent else t.surface3)
                        .clickable { category = c }.padding(horizontal = 14.dp, vertical = 7.dp),
                )
            }
            // The favourites toggle flips independently of the category, and both filters apply
            // together.
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(if (onlyFav) t.accent else t.surface3)
                    .clickable { onlyFav = !onlyFav }.padding(horizontal = 14.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                com.fenranix.app.ui.components.AppIcon("heart", tint = if (onlyFav) t.onAccent else t.text2, size = 14)
                Text("只看收藏", color = if (onlyFav) t.onAccent else t.text2, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(16.dp))
        // With no match, the hint takes the remaining height through weight, and its text depends
        // on whether the favourites filter is on.
        if (items.isEmpty()) {
            EmptyHint(
                if (onlyFav) "还没有收藏的商品" else "跳蚤市场暂无在售商品",
                if (onlyFav) "在商品详情点「收藏」即可加入这里。"
                else "连接服务器后展示真实商品；也可点上方发布闲置好物。",
                Modifier.weight(1f),
            )
        } else {
            // Fixed two columns, with every item spanning a single cell; keys come from item ids,
            // which must be unique.
            LazyVerticalGrid(
                GridCells.Fixed(2),
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(
                    items.size, key = FleaMarketKeyAt({ (it as MarketItem).id }, items),
                    span = FleaMarketSpanAt({ _, _ -> GridItemSpan(1) }, items), contentType = FleaMarketTypeAt(FleaMarketNullContentType, items),
                ) { i ->
                    val m = items[i]
                    Column(
                        Modifier.clip(RoundedCornerShape(18.dp)).background(t.surface).border(1.dp, t.border, RoundedCornerShape(18.dp))
                            .clickable(onClick = FleaMarketOpenDetail(model, m)),
                    ) {
                        // Square tile tinted with the item colour; only the first image is shown,
                        // and an icon is drawn when there are no images.
                        Box(Modifier.fillMaxWidth().aspectRatio(1f).background(m.color.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
                            if (m.images.isNotEmpty()) {
                                com.fenranix.app.ui.components.RemoteImage(
                                    url = m.images.first(),
                                    viewModel = model,
                                    modifier = Modifier.fillMaxSize(),
                                    scale = ContentScale.Crop,
                                    color = m.color,
                                )
                            } else {
                                // The one id checked here gets the book icon; every other id gets
                                // the photo icon.
                                com.fenranix.app.ui.components.AppIcon(if (m.id == "mk3") "book" else "photo", tint = m.color, size = 38)
                            }
                            // The heart overlay marks any item in favIds, whether or not the
                            // favourites filter is on.
                            if (m.id in favIds) {
                                Box(
                                    Modifier.align(Alignment.TopEnd).padding(8.dp).size(28.dp)
                                        .clip(CircleShape).background(t.surface),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    com.fenranix.app.ui.components.AppIcon("heart", tint = Brand.danger, size = 14)
                                }
                            }
                        }
                        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(m.title, color = t.text, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(m.price, color = t.accent, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold,
                                    modifier = Modifier.weight(1f))
                                // This label is only drawn; a tap on it reaches the whole tile's
                                // detail handler.
                                Text("我想要", color = t.onAccent, fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
                                    modifier = Modifier.clip(RoundedCornerShape(50)).background(t.accent)
                                        .padding(horizontal = 7.dp, vertical = 2.dp))
                            }
                            // Seller name and listing time, with the time formatted by marketTime
                            // rather than relativeTime.
                            Text("${m.sellerName} · ${marketTime(m.createdAt)}", color = t.text3, fontSize = 10.5.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Centred icon, title and message for empty bodies. A caller's modifier replaces the default
 * fillMaxWidth, and the padding is added after it.
 */
@Composable
private fun EmptyHint(title: String, message: String, modifier: Modifier = Modifier.fillMaxWidth()) {
    val t = LocalTokens.current
    Column(
        modifier.padding(horizontal = 24.dp, vertical = 56.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        com.fenranix.app.ui.components.AppIcon("cloud", tint = t.text3, size = 40)
        Spacer(Modifier.height(12.dp))
        Text(title, color = t.text2, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            message, color = t.text3, fontSize = 12.5.sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
    }
}

/**
 * Formats a post time relative to now using the device clock. For example, 30 s ago gives 刚刚;
 * 150000 ms gives 150000 / 60000 = 2 minutes; 7200000 ms gives 2 hours; 25 h gives 昨天; anything 48
 * h or older shows MM-dd HH:mm in the system zone.
 */
private fun relativeTime(epochMillis: Long): String {
    // A timestamp in the future gives a negative difference and lands in the first branch.
    val diff = System.currentTimeMillis() - epochMillis
    return when {
        diff < 60_000L -> "刚刚"
        diff < 3_600_000L -> "${diff / 60_000L} 分钟前"
        diff < 86_400_000L -> "${diff / 3_600_000L} 小时前"
        // This branch covers any elapsed time from 24 up to 48 hours, whatever the calendar day.
        diff < 172_800_000L -> "昨天"
        else -> LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
    }
}
