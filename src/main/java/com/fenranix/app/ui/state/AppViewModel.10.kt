package com.fenranix.app.ui.state

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.ProfileStore
import com.fenranix.app.data.model.UserProfile
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.toModel
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    val state: StateFlow<AppState> = _state.asStateFlow()
    val api = FenranixApi()
    private val profileStore = ProfileStore(appContext)
    private var nextSubId: Int = 0

    // 最近一次点击的位置，随子页入栈一并记录
    @Volatile var lastTapOrigin: Offset = Offset.Zero

    fun recordTap(origin: Offset) { lastTapOrigin = origin }

    fun showToast(text: String, iconName: String) {
        _state.update { it.copy(toast = ToastState(text, iconName, System.currentTimeMillis())) }
        log(text)
        viewModelScope.launch {
            kotlinx.coroutines.delay(1900)
            // Clears whatever toast is showing when the 1900 ms delay ends, which may be a newer
            // toast than the one set above.
            _state.update { current ->
                if (current.toast != null) current.copy(toast = null) else current
            }
        }
    }

    fun log(line: String) {
        val ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM-dd HH:mm:ss"))
        // Keeps only the newest 200 lines, so the oldest are dropped first.
        _state.update { it.copy(appLogs = (it.appLogs + "[$ts] $line").takeLast(200)) }
    }

    fun clearLogs() = _state.update { it.copy(appLogs = emptyList()) }

    fun pingServer() {
        val sc = _state.value.serverConfig
        if (sc.baseUrl.isBlank()) { showToast("未配置服务器地址", "globe"); return }
        log("联通测试 → ${sc.baseUrl}")
        viewModelScope.launch {
            val started = System.currentTimeMillis()
            runCatching { api.health(sc.baseUrl) }
                .onSuccess { dto ->
                    val ms = System.currentTimeMillis() - started
                    showToast("连接成功 · ${dto.name} v${dto.version} · ${ms}ms", "check")
                }
                .onFailure { e ->
                    showToast("连接失败：${e.message ?: e.javaClass.simpleName}", "globe")
                }
        }
    }

    fun pushSub(type: String, title: String, refId: String = "") {
        // Starts at 1 and only increases, so each pushed entry gets a distinct id.
        nextSubId++
        _state.update {
            it.copy(subStack = it.subStack + SubpageEntry(
                id = nextSubId, type = type, title = title,
                refId = refId,
                origin = lastTapOrigin,
            ))
        }
        // Opening the checkout page refreshes the profile so its tier is current.
        if (type == "upgrade-checkout") refreshUserProfile()
    }

    /** 异步从 FenraNix 服务端拉取当前用户档案，回写 DataStore + AppState。
     *  失败时静默保留本地数据。 */
    fun refreshUserProfile() {
        val sc = _state.value.serverConfig
        val id = _state.value.user?.id ?: return
        if (!sc.enabled || id.isBlank()) return
        viewModelScope.launch {
            // Any failure from the request, the mapping or the save is swallowed, leaving local
            // data unchanged.
            runCatching {
                val p = api.getProfile(sc.baseUrl, id).toModel()
                // A profile with a blank name is neither saved nor applied, so the local profile
                // stays as it is.
                if (p.name.isBlank()) return@runCatching   // 档案无名时不覆盖本地数据
                // 服务端未返回头像时沿用本地档案中的头像
                val prev = _state.value.profile
                val merged = p.copy(
                    avatarUri = p.avatarUri.ifBlank { prev.avatarUri },
                )
                profileStore.save(merged)
                _state.update { s ->
                    s.copy(
                        profile = merged,
                        user = s.user?.copy(tier = merged.tier)
                    )
                }
            }
        }
    }

    /** 拉一次任意用户的档案。未启用服务器、id 为空或失败时返回 null。 */
    suspend fun loadUserProfile(userId: String): UserProfile? {
        val sc = _state.value.serverConfig
        if (!sc.enabled || userId.isBlank()) return null
        return runCatching { api.getProfile(sc.baseUrl, userId).toModel() }.getOrNull()
    }

    fun popSub() {
        _state.update {
            // Popping an empty stack leaves the state unchanged.
            if (it.subStack.isNotEmpty()) it.copy(subStack = it.subStack.dropLast(1)) else it
        }
    }
}
