package com.fenranix.app.ui.state

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.model.Attachment
import com.fenranix.app.data.model.UserRole
import com.fenranix.app.data.model.WallPost
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.toDto
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val api = FenranixApi()
    private val localStore: LocalStore
    private val wallAvatarColors: List<Color>

    fun recordMarketView(itemId: String) {
        val config = _state.value.serverConfig
        if (!config.enabled) return
        val item = _state.value.data.market.firstOrNull { it.id == itemId } ?: return
        // Views of one's own listing are not counted.
        if (item.sellerId.isNotBlank() && item.sellerId == _state.value.user?.id) return
        viewModelScope.launch(Dispatchers.IO) {
            // On failure the view is neither applied nor cached.
            runCatching { api.recordMarketView(config.baseUrl, itemId) }
                .onSuccess { dto ->
                    withContext(Dispatchers.Main) { applyMarketViewDto(itemId, dto) }
                    // Runs after the Main-thread update so the cache holds the updated market
                    // list. A cache failure is ignored.
                    runCatching { localStore.cacheMarket(_state.value.data.market) }
                }
        }
    }

    // Picks a stable colour from the palette for the given name.
    private fun avatarColorFor(name: String): Color =
        wallAvatarColors[(name.hashCode() and 0x7FFFFFFF) % wallAvatarColors.size]

    private fun persistWallPost(post: WallPost) {
        viewModelScope.launch(Dispatchers.IO) {
            // The local write runs first, and its failure is ignored and does not stop the server
            // upsert. Server failures are also ignored.
            runCatching { localStore.upsertWallPost(post) }
            val config = _state.value.serverConfig
            if (config.enabled) {
                runCatching { api.upsertWallPost(config.baseUrl, post.toDto()) }
            }
        }
    }

    fun addWallPost(content: String, images: List<String> = emptyList(), attachments: List<Attachment> = emptyList(), topic: String = "") {
        // A post needs text, an image or an attachment. Otherwise nothing happens and no toast is
        // shown.
        if (content.isBlank() && images.isEmpty() && attachments.isEmpty()) return
        val profile = _state.value.profile
        val authorName = profile.name.ifBlank { _state.value.user?.name ?: "我" }
        persistWallPost(WallPost(
            id = "wall-${UUID.randomUUID()}",
            authorName = authorName,
            authorAffiliation = profile.college.ifBlank { _state.value.user?.faculty.orEmpty() },
            avatarColor = avatarColorFor(authorName),
            content = content.trim(),
            images = images,
            attachments = attachments,
            topic = topic.trim(),
            createdAt = System.currentTimeMillis(),
            avatarUri = profile.avatarUri,
            authorId = _state.value.user?.id.orEmpty(),
            realNameVerified = profile.realNameVerified,
            schoolVerified = profile.schoolVerified
        ))
        showToast("已发布到校园墙", "check")
    }

    fun canManageWall(post: WallPost): Boolean {
        val user = _state.value.user ?: return false
        // Non-student roles may manage any post. Students may manage only their own posts, and
        // never a post whose authorId is blank.
        return user.role != UserRole.STUDENT ||
            (post.authorId.isNotBlank() && post.authorId == user.id)
    }

    fun editWallPost(postId: String, content: String, images: List<String> = emptyList(), attachments: List<Attachment> = emptyList(), topic: String = "") {
        val post = _state.value.data.wallPosts.firstOrNull { it.id == postId } ?: return
        if (!canManageWall(post)) { showToast("无权编辑该帖子", "lock"); return }
        // Checked after the permission check, so an empty edit returns silently with no toast.
        if (content.isBlank() && images.isEmpty() && attachments.isEmpty()) return
        persistWallPost(post.copy(
            content = content.trim(),
            images = images,
            attachments = attachments,
            topic = topic.trim()
        ))
        showToast("已更新帖子", "check")
    }

    fun deleteWallPost(postId: String) {
        val post = _state.value.data.wallPosts.firstOrNull { it.id == postId } ?: return
        if (!canManageWall(post)) { showToast("无权删除该帖子", "lock"); return }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localStore.deleteWallPost(postId) }
            // Read inside the coroutine, so the config current at run time is used.
            val config = _state.value.serverConfig
            if (config.enabled) {
                runCatching { api.deleteWallPost(config.baseUrl, postId) }
            }
        }
        // Shown straight away, without waiting for the background delete.
        showToast("已删除帖子", "trash")
    }

    fun toggleWallLike(postId: String) {
        val post = _state.value.data.wallPosts.firstOrNull { it.id == postId } ?: return
        val nextLiked = !post.liked
        persistWallPost(post.copy(
            liked = nextLiked,
            likeCount = (post.likeCount + if (nextLiked) 1 else -1).coerceAtLeast(0)
        ))
    }

}
