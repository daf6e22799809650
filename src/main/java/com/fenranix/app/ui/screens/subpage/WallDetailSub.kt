/*
 * Shows one wall post, looked up by id from shared state: the post card, the full image list when
 * there are more than three images, the attachments, the comment list and a comment input. Tapping
 * the card moves focus to the comment field through a FocusRequester that is remembered here and
 * attached to that field. Sending calls addWallComment and clears the field. The comment list is
 * read from the post in state, so a new comment appears once state updates.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.components.BlobAttachmentRow
import com.fenranix.app.ui.components.RemoteImage
import com.fenranix.app.ui.components.UserAvatar
import com.fenranix.app.ui.screens.notices.WallPostCard
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/** 帖子详情：帖子本身（卡片上只有前三张图，这里全部列出）、附件、评论与写评论。点帖子即去写评论。 */
@Composable
fun WallDetailSub(viewModel: AppViewModel, refId: String) {
    val t = LocalTokens.current
    val state by viewModel.state.collectAsState()
    val comment = remember { mutableStateOf("") }
    val commentFocus = remember { FocusRequester() }
    // The post is looked up again on every recomposition, so edits to it and new comments show
    // here.
    val post = state.data.wallPosts.firstOrNull { it.id == refId }
    // An unknown or deleted id shows a message and returns early, before anything else is
    // composed.
    if (post == null) {
        BodyPad { Text("该帖子不存在或已删除", color = t.text3, fontSize = 14.sp, modifier = Modifier.padding(6.dp)) }
        return
    }
    BodyPad {
        // requestFocus needs the FocusRequester to be attached, and the comment field below
        // attaches it in this same composition.
        WallPostCard(post, viewModel, onOpen = { commentFocus.requestFocus() }, onLike = WallPostLikeClick(viewModel, post))
        // With three or fewer images the card already shows them all, so this section is skipped.
        // With five images, all five are listed here.
        if (post.images.size > 3) {
            SubSection("全部图片（${post.images.size}）")
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // ContentScale.Fit keeps each image whole, and each image is capped at 320dp tall.
                post.images.forEach { url ->
                    RemoteImage(url, viewModel, Modifier.fillMaxWidth().heightIn(max = 320.dp).clip(RoundedCornerShape(12.dp)), ContentScale.Fit, post.authorColor)
                }
            }
        }
        if (post.attachments.isNotEmpty()) {
            SubSection("附件")
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { post.attachments.forEach { BlobAttachmentRow(it, viewModel) } }
        }
        SubSection("评论 ${post.comments.size}")
        Panel {
            if (post.comments.isEmpty()) Text("还没有评论，来说两句吧", color = t.text3, fontSize = 13.sp, modifier = Modifier.padding(15.dp))
            post.comments.forEachIndexed { i, c ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 11.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    UserAvatar(c.authorAvatar, c.authorName.take(1), 30, model = viewModel, placeholderColor = c.authorColor)
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(c.authorName, color = t.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Text(marketTime(c.createdAt), color = t.text3, fontSize = 11.sp)
                        }
                        Text(c.content, color = t.text, fontSize = 14.sp)
                    }
                }
                // Separators go only between comments: with three comments, one is drawn after
                // index 0 and one after index 1. The 55dp inset is 15dp padding plus the 30dp
                // avatar plus the 10dp gap, so the line starts under the text.
                if (i < post.comments.lastIndex) Box(Modifier.fillMaxWidth().padding(start = 55.dp).height(1.dp).background(t.border))
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(t.surface3).padding(horizontal = 14.dp, vertical = 10.dp)) {
                Box(Modifier.focusRequester(commentFocus)) { PlainField(t, comment.value, { comment.value = it }, "写评论…") }
            }
            // The send label is greyed and its click disabled while the draft is empty or only
            // whitespace.
            Text(
                "发送", color = if (comment.value.isBlank()) t.text3 else t.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(50)).clickable(enabled = comment.value.isNotBlank()) {
                    // The draft is sent as typed, without trimming, and then cleared.
                    viewModel.addWallComment(post.id, comment.value)
                    comment.value = ""
                }.padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}
