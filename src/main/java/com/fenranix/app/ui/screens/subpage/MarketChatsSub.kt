package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/** 卖家的买家消息：一件商品下每位买家一条会话，最近的在前；refId 是商品 id。 */
@Composable
fun MarketChatsSub(viewModel: AppViewModel, refId: String) {
    val t = LocalTokens.current
    val sessions by remember(refId) { viewModel.itemSessions(refId) }.collectAsState(emptyList())
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        if (sessions.isEmpty()) item {
            Text("还没有买家来咨询", Modifier.fillMaxWidth().padding(top = 40.dp), color = t.text3, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        items(sessions.size, MarketChatsSubKeyLookup({ it.threadId }, sessions), MarketChatsSubTypeLookup(MarketChatsSubNullContentType, sessions)) { i ->
            MarketChatsSubItem(sessions, viewModel, refId, t, i)
        }
    }
}

/** 会话与商品的时间：今天写「14:05」，昨天写「昨天」，更早写「5月20日」。 */
internal fun marketTime(epochMillis: Long): String {
    val at = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault())
    val today = LocalDate.now()
    return when (at.toLocalDate()) {
        today -> "%02d:%02d".format(at.hour, at.minute)
        today.minusDays(1) -> "昨天"
        else -> "${at.monthValue}月${at.dayOfMonth}日"
    }
}
