package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.model.ChatMessage
import com.fenranix.app.data.model.MarketChatSession
import com.fenranix.app.data.model.WallComment
import com.fenranix.app.data.model.WallPost
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.toDto
import com.fenranix.app.data.remote.toModel
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

// This file is one section of the AppViewModel class. It covers wall comments,
// chat threads and market chat sessions. The members below are declared in
// other sections of the class and are used here:
//   val _state: MutableStateFlow<AppState>
//   private fun avatarColorFor(name: String): Long
//   private fun persistWallPost(post: WallPost)
class AppViewModel(
    application: Application,
    private val localStore: LocalStore,
) : AndroidViewModel(application) {
    private val api = FenranixApi()

    fun addWallComment(postId: String, content: String) {
        if (content.isBlank()) return
        val post = _state.value.data.wallPosts.find { it.id == postId } ?: return
        val profile = _state.value.profile
        // Wall comments prefer the profile name over the account name.
        val name = profile.name.ifBlank { _state.value.user?.name ?: "我" }
        val comment = WallComment(
            id = "wc-${UUID.randomUUID()}",
            authorName = name,
            authorAvatarColor = avatarColorFor(name),
            content = content.trim(),
            createdAt = System.currentTimeMillis(),
            avatarUri = profile.avatarUri,
        )
        persistWallPost(post.copy(comments = post.comments + comment))
    }

    /**
     * One thread per buyer per item. For example, item "a1" and buyer "u7" give "mkt-a1-u7".
     */
    private fun threadIdFor(itemId: String, buyerId: String): String = "mkt-$itemId-$buyerId"

    private fun myId(): String = _state.value.user?.id ?: "me"

    fun chatFlow(itemId: String, buyerId: String = myId()): Flow<List<ChatMessage>> =
        localStore.observeThread(threadIdFor(itemId, buyerId))

    fun itemSessions(itemId: String): Flow<List<MarketChatSession>> =
        localStore.observeItemSessions(itemId)

    fun openChat(itemId: String, buyerId: String = myId()) {
        val item = _state.value.data.market.find { it.id == itemId } ?: return
        val threadId = threadIdFor(itemId, buyerId)
        val isBuyer = buyerId == myId()
        viewModelScope.launch(Dispatchers.IO) {
            val server = _state.value.serverConfig
            if (server.enabled) {
                // Fetch failures are swallowed, and the thread falls back to whatever is stored
                // locally.
                runCatching {
                    api.threadMessages(server.baseUrl, threadId).forEach { localStore.saveMessage(it.toModel()) }
                }
            }
            // Only the buyer's own view seeds the greeting. A seller opening a buyer's thread just
            // syncs it.
            if (!isBuyer) return@launch
            val history = localStore.messages(threadId)
            // The seller's greeting is seeded only into an empty thread, and only after the server
            // sync, so a thread that already has history is never greeted twice.
            if (history.isEmpty() && item.sellerReply.isNotBlank()) {
                val seller = ChatMessage(
                    id = "msg-${UUID.randomUUID()}",
                    threadId = threadId,
                    senderId = item.sellerId.ifBlank { "seller" },
                    senderName = item.sellerName.ifBlank { "卖家" },
                    content = item.sellerReply,
                    timestamp = System.currentTimeMillis(),
                )
                localStore.saveMessage(seller)
            }
        }
    }

    fun sendChatMessage(itemId: String, text: String, buyerId: String = myId()) {
        if (text.isBlank()) return
        val item = _state.value.data.market.find { it.id == itemId } ?: return
        val threadId = threadIdFor(itemId, buyerId)
        val currentId = _state.value.user?.id ?: buyerId
        // The seller check needs a non-blank sellerId, so a missing user never counts as the
        // seller.
        val isSeller = _state.value.user?.id == item.sellerId && item.sellerId.isNotBlank()
        val part1 = buyerId
        val part2 = item.sellerId.ifBlank { "seller" }
        val parts = listOf(part1, part2)
        // The chat name prefers the account name and falls back to the profile name, then "我".
        val nameCombined = (_state.value.user?.name ?: "").ifBlank { _state.value.profile.name }.ifBlank { "我" }
        val message = ChatMessage(
            id = "msg-${UUID.randomUUID()}",
            threadId = threadId,
            senderId = currentId,
            senderName = nameCombined,
            content = text.trim(),
            timestamp = System.currentTimeMillis(),
        )
        viewModelScope.launch(Dispatchers.IO) {
            val server = _state.value.serverConfig
            // The message is written locally before the server call, so it still shows if sending
            // fails.
            runCatching { localStore.upsertMessage(message) }
            if (server.enabled) runCatching { api.sendMessage(server.baseUrl, message.toDto(parts)) }
            // 卖家本人发言时不触发自动回复
            if (isSeller || item.sellerReply.isBlank()) return@launch
            val seller = ChatMessage(
                id = "msg-${UUID.randomUUID()}",
                threadId = threadId,
                senderId = item.sellerId.ifBlank { "seller" },
                senderName = item.sellerName.ifBlank { "卖家" },
                content = item.sellerReply,
                timestamp = System.currentTimeMillis() + 1,
            )
            runCatching { localStore.saveMessage(seller) }
            if (server.enabled) runCatching { api.sendMessage(server.baseUrl, seller.toDto(parts)) }
        }
    }
}
