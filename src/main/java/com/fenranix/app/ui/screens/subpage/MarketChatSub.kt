package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.ChatMessage
import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.components.UserAvatar
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/**
 * 买卖双方就一件商品的会话。refId 是商品 id（买家从商品页打开，会话属于自己），
 * 或「商品id|买家id」（卖家从买家消息里打开某位买家的会话）。
 */
@Composable
fun MarketChatSub(viewModel: AppViewModel, refId: String) {
    val t = LocalTokens.current
    val state = viewModel.state.collectAsState()
    val meId = state.value.user?.id ?: "me"
    val itemId = refId.substringBefore('|')
    val buyerId = refId.substringAfter('|', meId)
    // 先从服务器同步这条会话，再显示本地保存的消息
    LaunchedEffect(refId) { viewModel.openChat(itemId, buyerId) }
    val messages by remember(refId) { viewModel.chatFlow(itemId, buyerId) }.collectAsState(emptyList())
    val draft = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex) }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(), listState,
            contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (messages.isEmpty()) item { MarketChatSubHint(t)(this) }
            items(messages.size, MarketChatSubKeyLookup({ it.id }, messages), MarketChatSubTypeLookup(MarketChatSubNullContentType, messages)) { i ->
                MarketChatSubItemContent(messages, meId, viewModel, state)(this, i)
            }
        }
        Row(
            Modifier.fillMaxWidth().background(t.surface).padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(t.surface3).padding(horizontal = 14.dp, vertical = 10.dp)) {
                PlainField(t, draft.value, { draft.value = it }, "说点什么…")
            }
            Box(
                Modifier.size(38.dp).clip(CircleShape).background(if (draft.value.isBlank()) t.surface3 else t.accent)
                    .clickable(enabled = draft.value.isNotBlank()) {
                        viewModel.sendChatMessage(itemId, draft.value, buyerId)
                        draft.value = ""
                    },
                contentAlignment = Alignment.Center,
            ) { AppIcon("send", tint = if (draft.value.isBlank()) t.text3 else t.onAccent, size = 18) }
        }
    }
}

/** 一条消息：自己的靠右、用主题色，对方的靠左并带名字。 */
@Composable
internal fun ChatBubble(msg: ChatMessage, mine: Boolean, meAvatarUri: String, meInitial: String, viewModel: AppViewModel) {
    val t = LocalTokens.current
    Row(
        Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp, if (mine) Alignment.End else Alignment.Start),
    ) {
        if (!mine) UserAvatar("", msg.senderName.take(1), 34, placeholderColor = t.accent)
        Column(Modifier.weight(1f, fill = false), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            if (!mine) Text(msg.senderName, color = t.text3, fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp, bottom = 3.dp))
            Text(
                msg.content, color = if (mine) t.onAccent else t.text, fontSize = 14.5.sp,
                modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (mine) t.accent else t.surface)
                    .padding(horizontal = 13.dp, vertical = 9.dp),
            )
        }
        if (mine) UserAvatar(meAvatarUri, meInitial, 34, model = viewModel)
    }
}
