/*
 * Shows a user's public page by id. The server profile is fetched into a local state by
 * loadRemoteProfile, and the user's wall posts and market items are filtered from the shared app
 * state. Header fields prefer the fetched profile, then fall back to the first post, then the
 * first item, then fixed text. A segmented control switches between the posts and items tabs, with
 * each tab's count shown in its label.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.UserProfile
import com.fenranix.app.ui.components.GlassSegment
import com.fenranix.app.ui.components.LiquidGlassSegmented
import com.fenranix.app.ui.components.UserAvatar
import com.fenranix.app.ui.components.VerifyBadges
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/**
 * 用户的公开主页（点校园墙作者进入）：服务器上的档案，其校园墙动态与在售商品两栏。
 * 拉不到档案（未连服务器等）时，名字与头像取自其帖子或商品。
 */
@Composable
fun UserProfileSub(viewModel: AppViewModel, refId: String) {
    val t = LocalTokens.current
    val state by viewModel.state.collectAsState()
    // Keyed by refId, so opening a different user starts from null instead of the previous user's
    // profile.
    val remote = remember(refId) { mutableStateOf<UserProfile?>(null) }
    // Runs again when refId changes. Until it sets remote, the header uses post and item data.
    LaunchedEffect(refId) { loadRemoteProfile(viewModel, refId, remote) }
    val tab = remember { mutableStateOf("posts") }
    val posts = state.data.wallPosts.filter { it.authorId == refId }
    val items = state.data.market.filter { it.sellerId == refId }
    val p = remote.value
    // ifBlank turns a blank profile name into null so the fallback chain continues. For example, a
    // profile with a blank name whose first post is by "A" shows "A".
    val name = p?.name?.ifBlank { null } ?: posts.firstOrNull()?.authorName ?: items.firstOrNull()?.sellerName ?: "同学"
    // College has no market fallback. With neither source it is empty and its line is hidden.
    val college = p?.college?.ifBlank { null } ?: posts.firstOrNull()?.authorCollege.orEmpty()
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The avatar placeholder uses the first character of the resolved name as its initial.
            UserAvatar(p?.avatarUri?.ifBlank { null } ?: posts.firstOrNull()?.authorAvatar.orEmpty(), name.take(1), 60,
                tier = p?.effectiveTier, model = viewModel, placeholderColor = posts.firstOrNull()?.authorColor)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(name, color = t.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                VerifyBadges(p?.realNameVerified ?: false, p?.schoolVerified ?: false)
                if (college.isNotBlank()) Text(college, color = t.text3, fontSize = 12.5.sp)
            }
        }
        LiquidGlassSegmented(
            listOf(GlassSegment("posts", "动态 ${posts.size}"), GlassSegment("items", "在售 ${items.size}")),
            tab.value, { tab.value = it },
        )
        Spacer(Modifier.height(14.dp))
        // Only an items tab with items uses the market tab view. An empty items tab falls through
        // to the LazyColumn and shows the empty-sale item.
        if (tab.value == "items" && items.isNotEmpty()) UserProfileMarketTab(items, t, viewModel)
        else LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (tab.value == "items") item { with(EmptySaleItemContent(t)) { Content() } }
            else {
                if (posts.isEmpty()) item { WallEmptyState(t) }
                // Rows are keyed by post id, so they keep their state when the list changes.
                items(posts.size, key = { posts[it].id }) { i -> with(WallPostItemContent(posts, viewModel)) { Content(i) } }
            }
        }
    }
}
