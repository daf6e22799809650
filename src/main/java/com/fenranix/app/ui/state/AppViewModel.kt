package com.fenranix.app.ui.state

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.fenranix.app.ai.AiConfigStore
import com.fenranix.app.ai.ModelRepository
import com.fenranix.app.data.campus.CampusAuthStore
import com.fenranix.app.data.campus.TimetableStore
import com.fenranix.app.data.local.CloudFileStore
import com.fenranix.app.data.local.CourseProgressStore
import com.fenranix.app.data.local.FocusPrefsStore
import com.fenranix.app.data.local.FocusStore
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.local.ProfileStore
import com.fenranix.app.data.local.ReminderPrefsStore
import com.fenranix.app.data.local.SessionStore
import com.fenranix.app.data.local.SettingsStore
import com.fenranix.app.data.model.User
import com.fenranix.app.data.model.UserRole
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.ServerConfigStore
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// 这是应用的状态核心。
class AppViewModel(app: Application) : AndroidViewModel(app) {

  private var aiChatJob: Job? = null
  @Volatile private var aiScreenActive = false
  private var downloadJob: Job? = null
  private var mediaController: MediaController? = null
  private var mediaControllerFuture: ListenableFuture<MediaController>? = null
  private var nextSubId = 0

  // 状态由 MutableStateFlow 持有，更新通过 CAS（update / compareAndSet + copy）完成。
  internal val _state = MutableStateFlow(AppState())
  val state: StateFlow<AppState> = _state.asStateFlow()
  internal val currentUserId = MutableStateFlow("")
  internal val api = FenranixApi()
  private val configStore = ServerConfigStore(app)
  internal val localStore = LocalStore(app)
  private val settingsStore = SettingsStore(app)
  private val profileStore = ProfileStore(app)
  private val sessionStore = SessionStore(app)
  private var cloudFileStore = CloudFileStore(app)
  private var focusStore = FocusStore(app)
  internal var focusPrefsStore = FocusPrefsStore(app)
  internal var reminderPrefsStore = ReminderPrefsStore(app)
  private var courseProgressStore = CourseProgressStore(app)
  private var examStore: com.fenranix.app.data.local.ExamStore? = null
  private var libraryLoanStore: com.fenranix.app.data.local.LibraryLoanStore? = null
  private var gradeStore: com.fenranix.app.data.local.GradeStore? = null
  private val campusAuthStore = CampusAuthStore(app)
  private val timetableStore = TimetableStore(app)
  // 校园系统凭据
  private val _authCreds = MutableStateFlow("" to "")
  private val authCreds: StateFlow<Pair<String, String>> = _authCreds.asStateFlow()
  private val _authCookie = MutableStateFlow("")
  private val authCookie: StateFlow<String> = _authCookie.asStateFlow()
  /** Background sync coordinator. */
  internal val syncManager: com.fenranix.app.data.sync.SyncManager =
    com.fenranix.app.data.sync.SyncManager(app, api) {
      // Read on every call, so sync always sees the current server config instead of the value
      // from construction time.
      val serverConfig = _state.value.serverConfig
      com.fenranix.app.data.sync.SyncManager.ServerSnapshot(
        serverConfig.baseUrl,
        serverConfig.enabled,
      )
    }
  private val aiConfigStore = AiConfigStore(app)
  private val modelRepo = ModelRepository(app)
  /** 端侧大模型引擎。 */
  internal val localLlm = com.fenranix.app.ai.LocalLlm(app)
  /** AI 对话历史的多会话本地持久化。 */
  internal var conversationStore = com.fenranix.app.data.local.ConversationStore(app)
  /** 服务器端 Whisper 转写；仅在服务器启用时提供服务器地址。 */
  private val transcriber = com.fenranix.app.ai.ServerWhisperTranscriber(api) {
    // Returns null while the server is disabled, so no server address is handed to the transcriber
    // then.
    _state.value.serverConfig.takeIf { it.enabled }?.baseUrl
  }
  private val _aiChat = MutableStateFlow(AiChatState())
  val aiChat: StateFlow<AiChatState> = _aiChat.asStateFlow()

  /** Tracks whether the app is in the foreground. */
  @Volatile private var appForeground = true

  /** Count of keep-alive handles currently held. */
  private val keepAliveCount = java.util.concurrent.atomic.AtomicInteger(0)

  /** True while an auth request is in flight. */
  internal val _authBusy = MutableStateFlow(false)
  val authBusy: StateFlow<Boolean> = _authBusy.asStateFlow()

  /** Origin of the last tap. */
  @Volatile private var lastTapOrigin: Offset = Offset.Unspecified

  // 校园墙头像配色。
  private val wallAvatarColors = listOf(
    Color(0xFF5B5BF0), Color(0xFF10C08A), Color(0xFFF0922E),
    Color(0xFF2BA6E0), Color(0xFFB257F0), Color(0xFFE0518A),
  )

  init {
    // 启动：先从持久化 store 读取配置、会话与资料并展示，再按需联网加载。
    viewModelScope.launch {
      val t0 = android.os.SystemClock.elapsedRealtime()
      val baseUrl = configStore.baseUrlFlow.first()
      val enabled = configStore.enabledFlow.first()
      val apiToken = aiConfigStore.tokenFlow.first()
      val selectedModel = aiConfigStore.selectedModelFlow.first()
      val settings = settingsStore.settingsFlow.first()
      val session = sessionStore.sessionFlow.first()
      // Token usage is looked up for the session's user id, even when the session is not logged
      // in.
      val cachedTokensUsed = aiConfigStore.tokensUsed(session.userId)
      val profile = profileStore.profile(session.userId)
      // With no logged-in session the token is cleared, so requests never carry a token from an
      // earlier session.
      api.setAuthToken(if (session.loggedIn) session.token else null)
      // 仅当已登录且缓存资料带有非空 id 时，才直接进入 AuthStage.APP。
      val hasRealCredentials = session.loggedIn && profile != null && profile.id.isNotBlank()
      val cachedRole = roleOf(session.role)
      val cachedUser = if (hasRealCredentials) {
        User(
          id = profile!!.id,
          name = profile.name,
          phone = profile.phone,
          role = cachedRole,
          schoolId = profile.schoolId,
          tier = profile.tier,
          college = profile.college,
          courses = profile.courses,
        )
      } else {
        null
      }
      // 学生进入设置里的默认页（找不到则为 STREAM），其他角色进入 ADMIN。
      val cachedActivePage = when {
        !hasRealCredentials -> null
        // A default tab id with no matching page falls back to STREAM.
        cachedRole == UserRole.STUDENT ->
          MainPage.entries.firstOrNull { it.id == settings.defaultTab } ?: MainPage.STREAM
        else -> MainPage.ADMIN
      }
      // 启动画面至少保持 560ms。
      val l1 = android.os.SystemClock.elapsedRealtime() - t0
      // Keeps the splash up for at least 560 ms from t0. If the stores took 200 ms to read, this
      // waits another 360 ms; at 560 ms or more there is no wait.
      if (l1 < 560) delay(560 - l1)
      _state.update {
        it.copy(
          storesReady = true,
          authStage = if (hasRealCredentials) AuthStage.APP else it.authStage,
          user = cachedUser ?: it.user,
          school = if (hasRealCredentials) {
            // profile is non-null on this branch because hasRealCredentials requires it. If no
            // school matches the cached schoolId, the current school is kept.
            it.data.schools.find { s -> s.id == profile!!.schoolId } ?: it.school
          } else {
            it.school
          },
          themeVariant = paletteFromId(settings.paletteId),
          darkMode = settings.darkMode,
          islandEnabled = settings.islandEnabled,
          activePage = cachedActivePage ?: it.activePage,
          serverConfig = it.serverConfig.copy(
            baseUrl = baseUrl,
            enabled = enabled,
          ),
          ai = it.ai.copy(selectedModel = selectedModel, apiToken = apiToken, tokensUsed = cachedTokensUsed),
          settings = settings,
          profile = profile ?: it.profile,
        )
      }
      // Called after the state update. It gets the cached profile id, or a blank id when
      // credentials are missing.
      repointUserStores(if (hasRealCredentials) profile!!.id else "")
      // Network loading needs both an enabled server and real credentials. Either one missing
      // falls back to local cached data.
      if (enabled && hasRealCredentials) {
        loadData()
      } else {
        // 本地模式：展示本地缓存数据。
        _state.update {
          it.copy(
            data = localStore.localAppData(),
            dataSource = "local",
            offlineNotice = if (!enabled)
              "未连接服务器，当前展示本地缓存数据。集市、校园墙、学校通知、课程、资料云盘等需联网获取最新真实内容——请在 设置 → 高级设置 配置并启用服务器。"
            else it.offlineNotice,
          )
        }
        refreshAiModels()
      }
      loadConversationsInternal()
      // Pending deep links are only consumed once a real user is in the app.
      if (hasRealCredentials) consumePendingDeepLink()
    }
    // 跟随当前用户的事件流，写入状态。
    viewModelScope.launch {
      userScopedEventsFlow(
      ).flowOn(Dispatchers.Default).collect { events ->
        _state.update {
          it.copy(
            catalogEvents = events,
          )
        }
      }
    }
    // 每 60 秒清理一次过期事件。
    viewModelScope.launch(Dispatchers.IO) {
      while (isActive) {
        // runCatching keeps a failing sweep from ending the loop. The sweep runs before the delay,
        // so the first one happens at startup.
        runCatching { localStore.sweepExpiredEvents() }
        delay(60_000L)
      }
    }
    // 本地校园墙帖子变化时同步到状态。
    viewModelScope.launch {
      localStore.observeWallPosts().flowOn(Dispatchers.Default).collect { cached ->
        _state.update {
          it.copy(
            wallPosts = cached,
          )
        }
      }
    }
    syncManager.startAutoSync(viewModelScope)
  }

  // 白噪音播放时，把播放器的播放状态与标题同步到 nowPlaying。
  private val playerListener = object : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
      _state.update { state ->
        if (state.nowPlaying.kind == MediaKind.NOISE) {
          val title = player.currentMediaItem?.mediaMetadata?.title?.toString()
          state.copy(
            nowPlaying = state.nowPlaying.copy(
              playing = player.playWhenReady && player.playbackState != Player.STATE_IDLE,
              title = title?.takeIf { it.isNotBlank() } ?: state.nowPlaying.title,
            ),
          )
        } else {
          // For media other than noise the state is returned unchanged, so player events never
          // overwrite nowPlaying for those kinds.
          state
        }
      }
    }
  }
}
