package com.fenranix.app.ui.state

import android.app.Application
import android.content.ComponentName
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.fenranix.app.ai.AiConfigStore
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.media.PlaybackService
import com.fenranix.app.data.media.noiseTypeOf
import com.fenranix.app.data.media.NoiseTypes
import com.fenranix.app.data.remote.FenranixApi
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(
    app: Application,
    private val localStore: LocalStore,
    private val aiConfigStore: AiConfigStore,
) : AndroidViewModel(app) {

    val state: StateFlow<AppState> = _state.asStateFlow()

    private val api = FenranixApi()

    /** 跟随播放器的播放状态 */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _state.update { it.copy(nowPlaying = it.nowPlaying.copy(isPlaying = isPlaying)) }
        }
    }

    /** 改变账号服务状态（管理端）。连接服务器时写入云端。 */
    fun setUserStatus(id: String, status: String) {
        _state.update {
            it.copy(data = it.data.copy(
                adminUsers = it.data.adminUsers.map { u -> if (u.id == id) u.copy(status = status) else u }))
        }
        // Failures saving locally are ignored, so the in-memory change stands either way.
        viewModelScope.launch { runCatching { localStore.setUserStatus(id, status) } }

        val cfg = _state.value.serverConfig
        // The server is called only when enabled, and the toast tells whether it accepted the
        // change.
        if (cfg.enabled) {
            viewModelScope.launch {
                val r = runCatching { api.setUserStatus(cfg.baseUrl, id, status) }
                if (r.isSuccess) showToast("已更新账号状态", iconName = "check")
                if (r.isFailure) showToast("仅本地更新（服务器未连接）", iconName = "globe")
            }
        }
    }

    /* ====================================================================
     * 音乐播放（Media3）
     * ================================================================ */

    private var mediaControllerFuture: ListenableFuture<MediaController>? = null
    private var mediaController: MediaController? = null

    /**
     * Reuses the connected controller. Otherwise connects to PlaybackService and runs the action
     * once the connection completes. If connecting fails, the action is dropped without notice.
     */
    private fun withController(action: (MediaController) -> Unit) {
        val existing = mediaController
        if (existing != null) { action(existing); return }
        val app = getApplication<Application>()
        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        val future = MediaController.Builder(app, token).buildAsync()
        mediaControllerFuture = future
        // The callback runs on the main thread, where MediaController calls must be made.
        future.addListener({
            val controller = runCatching { future.get() }.getOrNull() ?: return@addListener
            mediaController = controller
            // From here on, isPlaying in the state follows the real player.
            controller.addListener(playerListener)
            action(controller)
        }, ContextCompat.getMainExecutor(app))
    }

    /** 在线课程：仅更新"正在播放"状态 */
    fun openMedia(courseId: String) {
        if (courseId.isBlank()) return
        _state.update { s ->
            val fav = s.nowPlaying.favorite && s.nowPlaying.kind == MediaKind.COURSE && s.nowPlaying.mediaId == courseId
            s.copy(nowPlaying = NowPlaying(kind = MediaKind.COURSE, mediaId = courseId, isPlaying = true, favorite = fav))
        }
    }

    /** 白噪音：通过 PlaybackService 播放 */
    fun playNoise(id: String) {
        val type = noiseTypeOf(id) ?: return
        _state.update { s ->
            s.copy(nowPlaying = NowPlaying(kind = MediaKind.NOISE, mediaId = id, isPlaying = true,
                title = type.label))
        }
        withController {
            viewModelScope.launch { applyNoiseMetadata(getApplication(), type, it, id) }
        }
    }

    fun toggleMediaPlay() {
        val np = _state.value.nowPlaying
        if (!np.active) return
        if (np.kind == MediaKind.NOISE) {
            // For noise, the player decides, and playerListener writes the resulting isPlaying
            // back. A course only flips the flag.
            withController { c -> if (c.isPlaying) c.pause() else c.play() }
        } else {
            _state.update { it.copy(nowPlaying = it.nowPlaying.copy(isPlaying = !it.nowPlaying.isPlaying)) }
        }
    }

    fun mediaNext() = stepMedia(+1)
    fun mediaPrev() = stepMedia(-1)

    private fun stepMedia(dir: Int) {
        val np = _state.value.nowPlaying
        when (np.kind) {
            MediaKind.NOISE -> {
                val list = NoiseTypes
                // Wraps around both ways. With 5 items, index 0 and dir -1 gives (0-1+5)%5 = 4. An
                // unknown id restarts at 0.
                val idx = list.indexOfFirst { it.id == np.mediaId }.let { if (it < 0) 0 else (it + dir + list.size) % list.size }
                playNoise(list[idx].id)
            }
            MediaKind.COURSE -> _state.update { s ->
                val list = s.data.onlineCourses
                if (list.isEmpty()) s else {
                    val idx = list.indexOfFirst { it.id == s.nowPlaying.mediaId }
                        .let { if (it < 0) 0 else (it + dir + list.size) % list.size }
                    // Moving to another course clears favorite.
                    s.copy(nowPlaying = s.nowPlaying.copy(mediaId = list[idx].id, favorite = false))
                }
            }
            MediaKind.NONE -> Unit
        }
    }

    fun toggleMediaFavorite() {
        _state.update { s ->
            if (!s.nowPlaying.active) s else s.copy(
                nowPlaying = s.nowPlaying.copy(favorite = !s.nowPlaying.favorite))
        }
    }

    fun stopMedia() {
        if (_state.value.nowPlaying.kind == MediaKind.NOISE) {
            withController { it.stop(); it.clearMediaItems() }
        }
        // State resets at once, even if the controller's stop runs later.
        _state.update { it.copy(nowPlaying = NowPlaying()) }
    }

    /** AI 引擎切换，并保存所选引擎。 */
    fun setAiEngine(engine: AiEngine) {
        _state.update { it.copy(ai = it.ai.copy(engine = engine)) }
        viewModelScope.launch {
            // Any engine other than CLOUD is saved as "local".
            aiConfigStore.setEngine(if (engine == AiEngine.CLOUD) "cloud" else "local")
        }
    }
}
