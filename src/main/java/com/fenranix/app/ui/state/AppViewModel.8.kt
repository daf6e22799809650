package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.SessionStore
import com.fenranix.app.data.local.SettingsStore
import com.fenranix.app.data.model.IdCard
import com.fenranix.app.data.model.School
import com.fenranix.app.data.model.UserSettings
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.ui.theme.Palette
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    // ─── 只读 state：UI 用这个 ───
    val state: StateFlow<AppState> = _state.asStateFlow()

    // 当前用户 ID
    val currentUserId = MutableStateFlow("")

    val api = FenranixApi()

    private val settingsStore: SettingsStore
    private val sessionStore: SessionStore

    fun logout() {
        // The token is cleared before the reload below, so that request is not sent with the old
        // token.
        api.setAuthToken(null)
        repointUserStores("")
        viewModelScope.launch {
            sessionStore.clear()
            // 登出后重新拉取会话
            loadConversationsInternal()
        }
        // A fresh AppState is built, so onboarding fields and verification flags return to
        // defaults. Only theme, server config, data source and settings are kept, and the message,
        // conversation and notification lists are emptied.
        _state.update {
            AppState(
                hasLaunched = true,
                authStage = AuthStage.LOGIN,
                palette = it.palette,
                darkMode = it.darkMode,
                islandEnabled = it.islandEnabled,
                serverConfig = it.serverConfig,
                data = it.data.copy(messageItems = emptyList(), conversations = emptyList(), notifications = emptyList()),
                dataSource = it.dataSource,
                settings = it.settings,
            )
        }
    }

    // ─── 入学认证向导（onboarding）─────────────────────────────────────

    /** 切到认证向导的第 N 步 */
    fun setOnboardingStep(s: Int) = _state.update { it.copy(onboardingStep = s) }
    fun setOnboardingRealName(v: String) = _state.update { it.copy(onboardingRealName = v) }
    fun setOnboardingIdNo(v: String) = _state.update { it.copy(onboardingIdNo = v) }
    fun setOnboardingStudentNo(v: String) = _state.update { it.copy(onboardingStudentNo = v) }
    fun setOnboardingCollege(v: String) = _state.update { it.copy(onboardingCollege = v) }
    fun setOnboardingMajor(v: String) = _state.update { it.copy(onboardingMajor = v) }
    fun setOnboardingCampus(v: String) = _state.update { it.copy(onboardingCampus = v) }

    /** 选定 onboarding 要走的院校，并清空学院/专业/校区 */
    fun pickSchool(s: School) = _state.update {
        // College, major and campus belong to the chosen school, so they are reset whenever the
        // school changes.
        it.copy(onboardingSchool = s, onboardingCollege = "", onboardingMajor = "", onboardingCampus = "")
    }

    /**
     * 拉取服务器认证能力，结果存到 state.verifyCaps。
     * 未启用服务器 → no-op。
     */
    fun loadVerifyCaps() {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) return
        viewModelScope.launch {
            // A failure is ignored and the previous verifyCaps stays.
            runCatching { api.verifyCaps(cfg.baseUrl) }
                .onSuccess { caps -> _state.update { it.copy(verifyCaps = caps) } }
        }
    }

    /**
     * 实名认证：先从身份证号解析性别 / 出生日期 / 籍贯，再发起核验，
     * 结果经 onResult(ok, pending) 回调。
     */
    fun runRealnameVerify(onResult: (ok: Boolean, pending: Boolean) -> Unit) {
        // A snapshot is taken before launch, so edits made while the request runs don't change
        // what is sent.
        val cfg = _state.value.serverConfig
        val st = _state.value
        val idNo = st.onboardingIdNo.trim()
        val gender = IdCard.gender(idNo)
        val birthDate = IdCard.birthDate(idNo)
        val originPlace = IdCard.nativePlace(idNo)

        viewModelScope.launch {
            val result = realnameVerify(cfg, this@AppViewModel, onResult, st, idNo, gender, birthDate, originPlace)
            // Branch order matters. "unavailable" and "degraded" are checked first, so they go to
            // offline review even when ok is false. The pass and pending branches do not call
            // onResult here.
            when {
                // API 未配置/暂不可用 → 不伪造 pass，走线下核验通知。
                result.state == "unavailable" || result.state == "degraded" -> onResult(false, true)
                result.state == "pass" ->
                    _state.update { it.copy(identityVerified = true, pendingIdentityCheck = false) }
                result.state == "pending" ->
                    _state.update { it.copy(identityVerified = false, pendingIdentityCheck = true) }
                // 其它 ok=false（校验型错误）→ 失败；仅本地 stub（无服务器）才放行本地 demo 模拟。
                !result.ok -> onResult(false, false)
                // Only with no server: the ID must be 17 digits followed by a digit or X/x, and
                // the trimmed name must be at least 2 characters.
                !st.serverConfig.enabled -> {
                    val idOk = st.onboardingIdNo.trim().matches(Regex("^\\d{17}[0-9Xx]$"))
                    val nameOk = st.onboardingRealName.trim().length >= 2
                    if (!(idOk && nameOk)) { onResult(false, false); return@launch }
                    // onResult reports success before the state is set, even when
                    // localIdentityPass then marks the check as pending instead of verified.
                    onResult(true, false)
                    _state.update {
                        if (localIdentityPass(st.onboardingIdNo))
                            it.copy(identityVerified = true, pendingIdentityCheck = false)
                        else
                            it.copy(identityVerified = false, pendingIdentityCheck = true)
                    }
                }
                else -> onResult(false, false)
            }
        }
    }

    /**
     * 学籍核验。通过 → studentVerified=true。
     */
    fun runSchoolVerify(method: String, onResult: (ok: Boolean, pending: Boolean) -> Unit) {
        val cfg = _state.value.serverConfig
        val st = _state.value
        viewModelScope.launch {
            val r = schoolVerify(method, cfg, this@AppViewModel, onResult, st)
            // The order differs from runRealnameVerify: !ok is checked before "pending", so a
            // pending result with ok=false counts as a failure. An ok result that is neither pass
            // nor pending is treated as verified.
            when {
                // API 未配置/暂不可用 → 不伪造 pass，走线下核验。
                r.state == "unavailable" || r.state == "degraded" -> onResult(false, true)
                r.state == "pass" -> _state.update { it.copy(studentVerified = true) }
                !r.ok -> onResult(false, false)
                r.state == "pending" -> { onResult(true, true); _state.update { it.copy(pendingStudentCheck = true) } }
                else -> { onResult(true, false); _state.update { it.copy(studentVerified = true) } }
            }
        }
    }

    // ─── 课程平台连接（mock）────────────────────────────────────
    fun connectCoursePlatform(id: String) {
        _state.update { st -> st.copy(coursePlatformStatus = st.coursePlatformStatus + (id to "connecting")) }
        viewModelScope.launch {
            // After 1s the status becomes "connected", whatever happened in between.
            delay(1000)
            _state.update { st -> st.copy(coursePlatformStatus = st.coursePlatformStatus + (id to "connected")) }
        }
    }

    // ─── 设置变更助手（持久化 + 状态同步）────────────────────────

    private fun paletteFromId(id: String): Palette =
        Palette.entries.firstOrNull { it.id == id } ?: Palette.INDIGO

    private fun updateSettings(transform: UserSettings.() -> UserSettings) {
        val newSettings = _state.value.settings.transform()
        // Palette, darkMode and islandEnabled are mirrored from the settings. An unknown paletteId
        // falls back to INDIGO.
        _state.update {
            it.copy(
                palette = paletteFromId(newSettings.paletteId),
                darkMode = newSettings.darkMode,
                islandEnabled = newSettings.islandEnabled,
                settings = newSettings,
            )
        }
        // The user id is read before launch, so the save goes to the user who made the change.
        val uid = currentUserId.value
        viewModelScope.launch {
            settingsStore.save(newSettings)
            settingsStore.saveUserPrefs(uid, newSettings.favoriteMarketIds, newSettings.usedGiftCards)
        }
    }
}
