/*
 * Holds the app's UI state in one MutableStateFlow of AppState, with the AI chat transcript in a
 * separate AiChatState flow, and turns UI actions into copy-based state updates. Most actions
 * update memory first so the UI reacts at once, then write to per-user local stores, then call
 * FenranixApi in viewModelScope coroutines only when the server config is enabled; remote failures
 * are mostly swallowed or shown as toasts. Startup in init reads persisted config, session and
 * profile, decides whether to enter the app, and calls repointUserStores, which login and logout
 * also go through to rebuild every user-scoped store for the new id. Campus scraping runs
 * launchAuth, then a pending authRequest in state, then onAuthResult parsing JSON, then apply
 * helpers that store results and regenerate timeline events. AI replies stream from the on-device
 * LocalLlm or the server relay, are metered by trackTokens and are saved through
 * ConversationStore.
 */
package com.fenranix.app.ui.state


// 这是应用的状态核心。

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.fenranix.app.ai.AiConfigStore
import com.fenranix.app.ai.AiNotifier
import com.fenranix.app.ai.AiSkills
import com.fenranix.app.ai.EventAction
import com.fenranix.app.ai.EventSkill
import com.fenranix.app.ai.ImageSkill
import com.fenranix.app.ai.LocalLlm
import com.fenranix.app.ai.ModelRepository
import com.fenranix.app.ai.ServerWhisperTranscriber
import com.fenranix.app.ai.fileNameFromUrl
import com.fenranix.app.data.campus.CampusAuthStore
import com.fenranix.app.data.campus.CourseTableImport
import com.fenranix.app.data.campus.SchoolCampusConfig
import com.fenranix.app.data.campus.SchoolCampusConfigs
import com.fenranix.app.data.campus.TargetKind
import com.fenranix.app.data.campus.Timetable
import com.fenranix.app.data.campus.TimetableStore
import com.fenranix.app.data.i18n.I18n
import com.fenranix.app.data.local.CloudFileStore
import com.fenranix.app.data.local.ConversationStore
import com.fenranix.app.data.local.CourseProgressStore
import com.fenranix.app.data.local.ExamStore
import com.fenranix.app.data.local.FocusPrefsStore
import com.fenranix.app.data.local.FocusSession
import com.fenranix.app.data.local.FocusStats
import com.fenranix.app.data.local.FocusStore
import com.fenranix.app.data.local.GradeStore
import com.fenranix.app.data.local.LibraryLoanStore
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.local.ProfileStore
import com.fenranix.app.data.local.ReminderPrefsStore
import com.fenranix.app.data.local.Session
import com.fenranix.app.data.local.SessionStore
import com.fenranix.app.data.local.SettingsStore
import com.fenranix.app.data.media.PlaybackService
import com.fenranix.app.data.media.noiseTypeOf
import com.fenranix.app.data.media.NoiseTypes
import com.fenranix.app.data.model.AdminConnector
import com.fenranix.app.data.model.AdminTier
import com.fenranix.app.data.model.AdminUser
import com.fenranix.app.data.model.AiChatMessage
import com.fenranix.app.data.model.AiConversation
import com.fenranix.app.data.model.AiModel
import com.fenranix.app.data.model.AiTaskKind
import com.fenranix.app.data.model.AiTaskSpec
import com.fenranix.app.data.model.AiUsage
import com.fenranix.app.data.model.AppData
import com.fenranix.app.data.model.Attachment
import com.fenranix.app.data.model.CampusMap
import com.fenranix.app.data.model.ChatMessage
import com.fenranix.app.data.model.Course
import com.fenranix.app.data.model.CourseLive
import com.fenranix.app.data.model.CoursePlatform
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.Exam
import com.fenranix.app.data.model.FileItem
import com.fenranix.app.data.model.FileKind
import com.fenranix.app.data.model.Grade
import com.fenranix.app.data.model.IdCard
import com.fenranix.app.data.model.LibraryLoan
import com.fenranix.app.data.model.MapPoint
import com.fenranix.app.data.model.MarketChatSession
import com.fenranix.app.data.model.MarketItem
import com.fenranix.app.data.model.MembershipTier
import com.fenranix.app.data.model.Note
import com.fenranix.app.data.model.Notice
import com.fenranix.app.data.model.NoticeSource
import com.fenranix.app.data.model.OnlineCourse
import com.fenranix.app.data.model.School
import com.fenranix.app.data.model.SchoolFeatures
import com.fenranix.app.data.model.SeatArea
import com.fenranix.app.data.model.TimelinePoint
import com.fenranix.app.data.model.User
import com.fenranix.app.data.model.UserProfile
import com.fenranix.app.data.model.UserRole
import com.fenranix.app.data.model.UserSettings
import com.fenranix.app.data.model.WallComment
import com.fenranix.app.data.model.WallPost
import com.fenranix.app.data.model.eventRepTime
import com.fenranix.app.data.model.eventTypeLabel
import com.fenranix.app.data.model.parseEventTime
import com.fenranix.app.data.model.parseTodos
import com.fenranix.app.data.model.toggleTodo
import com.fenranix.app.data.reminder.Reminder
import com.fenranix.app.data.reminder.ReminderPayload
import com.fenranix.app.data.reminder.ReminderPrefs
import com.fenranix.app.data.remote.AiChatMessageDto
import com.fenranix.app.data.remote.AiConversationDto
import com.fenranix.app.data.remote.CaptchaAnswer
import com.fenranix.app.data.remote.CaptchaChallenge
import com.fenranix.app.data.remote.CreateActivationCodeRequest
import com.fenranix.app.data.remote.CreateUserRequest
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.FileUpdateRequest
import com.fenranix.app.data.remote.FolderRequest
import com.fenranix.app.data.remote.ImageGenResponse
import com.fenranix.app.data.remote.LoginRequest
import com.fenranix.app.data.remote.LoginResponse
import com.fenranix.app.data.remote.RegisterRequest
import com.fenranix.app.data.remote.SaveRefRequest
import com.fenranix.app.data.remote.SchoolCampusConfigDto
import com.fenranix.app.data.remote.ServerConfigStore
import com.fenranix.app.data.remote.ShareDto
import com.fenranix.app.data.remote.ShareRequest
import com.fenranix.app.data.remote.ShareResolveDto
import com.fenranix.app.data.remote.TransferRequest
import com.fenranix.app.data.remote.parseHex
import com.fenranix.app.data.remote.toDto
import com.fenranix.app.data.remote.toModel
import com.fenranix.app.data.service.TaskKeepAliveService
import com.fenranix.app.data.sync.SyncManager
import com.fenranix.app.ui.theme.Palette
import com.google.common.util.concurrent.ListenableFuture
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.bodyAsText
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.UUID

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class AppViewModel(app: Application) : AndroidViewModel(app) {

  /**
   * The coroutine producing the current AI reply or generated image; aiNewConversation,
   * aiOpenConversation and repointUserStores cancel it before they replace the chat state, so a
   * reply in progress never writes into a reset transcript.
   */
  private var aiChatJob: Job? = null
  @Volatile private var aiScreenActive = false
  /**
   * Set only by downloadModel; cancelDownload cancels it, which sends the download into its
   * CancellationException branch where the partial file is kept for resuming.
   */
  private var downloadJob: Job? = null
  /**
   * Built lazily by withController on the first noise playback and reused afterwards; stays null
   * until the async build finishes, and is cleared in onCleared.
   */
  private var mediaController: MediaController? = null
  /**
   * Kept so onCleared can hand the pending or finished build to MediaController.releaseFuture.
   */
  private var mediaControllerFuture: ListenableFuture<MediaController>? = null
  /**
   * Counter for SubpageEntry ids; pushSub increments it before use, so the first entry gets id 1
   * and ids never repeat within this view model.
   */
  private var nextSubId = 0

  // 状态由 MutableStateFlow 持有，更新通过 CAS（update / compareAndSet + copy）完成。
  internal val _state = MutableStateFlow(AppState())
  /**
   * Read-only view for the UI; every write goes through _state, mostly via update so concurrent
   * writers retry instead of overwriting each other.
   */
  val state: StateFlow<AppState> = _state.asStateFlow()
  /**
   * Id of the user whose stores are active; the empty string means signed out. It is set only in
   * repointUserStores and feeds userScopedEventsFlow, which resubscribes to events whenever it
   * changes.
   */
  internal val currentUserId = MutableStateFlow("")
  /**
   * One HTTP client shared by every call here; its bearer token is set at startup, on login and on
   * logout, and it is closed in onCleared.
   */
  internal val api = FenranixApi()
  private val configStore = ServerConfigStore(app)
  internal val localStore = LocalStore(app)
  private val settingsStore = SettingsStore(app)
  private val profileStore = ProfileStore(app)
  private val sessionStore = SessionStore(app)
  /**
   * This store and the vars below are replaced in repointUserStores by instances bound to a user
   * id; the instances created here are used only until init runs repointUserStores after startup.
   */
  private var cloudFileStore = CloudFileStore(app)
  private var focusStore = FocusStore(app)
  internal var focusPrefsStore = FocusPrefsStore(app)
  internal var reminderPrefsStore = ReminderPrefsStore(app)
  private var courseProgressStore = CourseProgressStore(app)
  /**
   * These three stay null until repointUserStores first runs; callers use ?. on them, so results
   * that arrive before then are only held in state and not saved.
   */
  private var examStore: com.fenranix.app.data.local.ExamStore? = null
  private var libraryLoanStore: com.fenranix.app.data.local.LibraryLoanStore? = null
  private var gradeStore: com.fenranix.app.data.local.GradeStore? = null
  /**
   * Keeps campus username, password and cookie per user id; their values are copied into
   * _authCreds and _authCookie on every user switch and again before each launchAuth.
   */
  private val campusAuthStore = CampusAuthStore(app)
  private val timetableStore = TimetableStore(app)
  // 校园系统凭据
  private val _authCreds = MutableStateFlow("" to "")
  /**
   * Pair of campus username and password for the current user; the pair of blanks when signed out.
   */
  val authCreds: StateFlow<Pair<String, String>> = _authCreds.asStateFlow()
  /**
   * Login cookie for the campus systems of the current user; setCasCookie stores it trimmed.
   */
  private val _authCookie = MutableStateFlow("")
  val authCookie: StateFlow<String> = _authCookie.asStateFlow()
  /** Background sync coordinator. */
  internal val syncManager: com.fenranix.app.data.sync.SyncManager =
    com.fenranix.app.data.sync.SyncManager(app, api) {
      // The lambda reads _state each time SyncManager invokes it, so it sees the base URL and
      // enabled flag at that moment rather than the values at construction.
      val serverConfig = _state.value.serverConfig
      com.fenranix.app.data.sync.SyncManager.ServerSnapshot(
        serverConfig.baseUrl,
        serverConfig.enabled,
      )
    }
  /**
   * Holds the AI token, engine, selected model, model URL and the per-user token counters read and
   * written below.
   */
  private val aiConfigStore = AiConfigStore(app)
  /**
   * Handles local model files by file name: readiness, partial size for resuming, download, import
   * and delete.
   */
  private val modelRepo = ModelRepository(app)
  /** 端侧大模型引擎。 */
  internal val localLlm = com.fenranix.app.ai.LocalLlm(app)
  /** AI 对话历史的多会话本地持久化。 */
  internal var conversationStore = com.fenranix.app.data.local.ConversationStore(app)
  /** 服务器端 Whisper 转写；仅在服务器启用时提供服务器地址。 */
  private val transcriber = com.fenranix.app.ai.ServerWhisperTranscriber(api) {
    // Evaluated at call time, so turning the server on or off changes what the next transcription
    // receives without rebuilding the transcriber.
    _state.value.serverConfig.takeIf { it.enabled }?.baseUrl
  }
  /**
   * Chat bubbles, streaming flag, thinking switch and conversation id, kept outside AppState;
   * repointUserStores resets it to an empty AiChatState on every user switch.
   */
  internal val _aiChat = MutableStateFlow(AiChatState())
  val aiChat: StateFlow<AiChatState> = _aiChat.asStateFlow()

  /** Tracks whether the app is in the foreground. */
  @Volatile private var appForeground = true

  /** Count of keep-alive handles currently held. */
  private val keepAliveCount = java.util.concurrent.atomic.AtomicInteger(0)

  /** True while an auth request is in flight. */
  internal val _authBusy = MutableStateFlow(false)
  /**
   * Raised by login and runAuth before their coroutine starts; runAuth lowers it after the call
   * and its handler have run.
   */
  val authBusy: StateFlow<Boolean> = _authBusy.asStateFlow()

  /** Origin of the last tap. */
  @Volatile private var lastTapOrigin: Offset = Offset.Unspecified

  // 校园墙头像配色。
  private val wallAvatarColors = listOf(
    Color(0xFF5B5BF0), Color(0xFF10C08A), Color(0xFFF0922E),
    Color(0xFF2BA6E0), Color(0xFFB257F0), Color(0xFFE0518A),
  )

  /**
   * Startup work below runs in four coroutines plus the auto-sync start; only the first one
   * touches session and profile, the others are long-lived collectors or loops tied to
   * viewModelScope.
   */
  init {
    // 启动：先从持久化 store 读取配置、会话与资料并展示，再按需联网加载。
    viewModelScope.launch {
      // Start time for the minimum splash duration enforced after the reads below.
      val t0 = android.os.SystemClock.elapsedRealtime()
      // Each first() reads the persisted value once and returns; these are sequential one-shot
      // reads, not subscriptions, so later changes to the stores are not picked up here.
      val baseUrl = configStore.baseUrlFlow.first()
      val enabled = configStore.enabledFlow.first()
      val apiToken = aiConfigStore.tokenFlow.first()
      val selectedModel = aiConfigStore.selectedModelFlow.first()
      val settings = settingsStore.settingsFlow.first()
      val session = sessionStore.sessionFlow.first()
      // Token usage and the cached profile are keyed by user id, so they can only be read once the
      // session has supplied it.
      val cachedTokensUsed = aiConfigStore.tokensUsed(session.userId)
      val profile = profileStore.profile(session.userId)
      // Set before any network load below, so the first server calls already carry the session
      // token; a signed-out session clears it.
      api.setAuthToken(if (session.loggedIn) session.token else null)
      // 仅当已登录且缓存资料带有非空 id 时，才直接进入 AuthStage.APP。
      val hasRealCredentials = session.loggedIn && profile != null && profile.id.isNotBlank()
      // The role is stored as a string; roleOf maps unknown or blank values to STUDENT.
      val cachedRole = roleOf(session.role)
      // The user is rebuilt entirely from the cached profile plus the session role; without real
      // credentials it stays null and the default user in AppState is kept.
      val cachedUser = if (hasRealCredentials) {
        User(
          id = profile!!.id,
          name = profile.name,
          phone = profile.phone,
          role = cachedRole,
          schoolId = profile.schoolId,
          tier = profile.tier,
          faculty = profile.college,
          courses = profile.courses,
        )
      } else {
        null
      }
      // 学生进入设置里的默认页（找不到则为 STREAM），其他角色进入 ADMIN。
      val cachedActivePage = when {
        !hasRealCredentials -> null
        cachedRole == UserRole.STUDENT ->
          MainPage.entries.firstOrNull { it.id == settings.defaultTab } ?: MainPage.STREAM
        else -> MainPage.ADMIN
      }
      // 启动画面至少保持 560ms。
      val l1 = android.os.SystemClock.elapsedRealtime() - t0
      // Pads the startup to 560 ms in total: if the reads took 200 ms the coroutine waits 360 ms
      // more, if they took 700 ms it waits nothing.
      if (l1 < 560) delay(560 - l1)
      // One update applies everything read above; without real credentials authStage, user, school
      // and activePage keep their defaults, while theme, server and AI settings are always
      // applied.
      _state.update {
        it.copy(
          booted = true,
          authStage = if (hasRealCredentials) AuthStage.APP else it.authStage,
          user = cachedUser ?: it.user,
          school = if (hasRealCredentials) {
            // The school is looked up in the default data's school list, since server data is not
            // loaded yet; if the id is not there, the default school stays.
            it.data.schools.find { s -> s.id == profile!!.schoolId } ?: it.school
          } else {
            it.school
          },
          palette = paletteFromId(settings.paletteId),
          darkMode = settings.darkMode,
          islandEnabled = settings.islandEnabled,
          activePage = cachedActivePage ?: it.activePage,
          serverConfig = it.serverConfig.copy(
            baseUrl = baseUrl,
            enabled = enabled,
          ),
          ai = it.ai.copy(selectedModelId = selectedModel, token = apiToken, tokensUsed = cachedTokensUsed),
          settings = settings,
          profile = profile ?: it.profile,
        )
      }
      // Runs after the state update: it rebinds every per-user store to this id, or to the empty
      // id, and launches its own loading of loans, grades, exams, presets and reminder prefs.
      repointUserStores(if (hasRealCredentials) profile!!.id else "")
      // Server loading happens only with both an enabled server and a real session; otherwise the
      // local cache is shown with a notice when the server is off.
      if (enabled && hasRealCredentials) {
        loadData()
      } else {
        // 本地模式：展示本地缓存数据。
        _state.update {
          // Offline with the server merely disabled, the notice explains the cached data; with the
          // server enabled but no session, any existing notice is left as is.
          it.copy(
            data = localStore.localAppData(),
            dataSource = "local",
            offlineNotice = if (!enabled)
              "未连接服务器，当前展示本地缓存数据。集市、校园墙、学校通知、课程、资料云盘等需联网获取最新真实内容——请在 设置 → 高级设置 配置并启用服务器。"
            else it.offlineNotice,
          )
        }
        // The AI model list is refreshed here only in the local branch.
        refreshAiModels()
      }
      // Reads the conversation list from the ConversationStore that repointUserStores has just
      // installed for this user.
      loadConversationsInternal()
      // A share link that arrived before the app stage was reached is opened now.
      if (hasRealCredentials) consumePendingDeepLink()
    }
    // 跟随当前用户的事件流，写入状态。
    viewModelScope.launch {
      // The flow switches subscriptions whenever currentUserId changes, so the events written to
      // state follow the current user id.
      userScopedEventsFlow(
      ).flowOn(Dispatchers.Default).collect { events ->
        _state.update {
          it.copy(
            data = it.data.copy(events = events),
          )
        }
      }
    }
    // 每 60 秒清理一次过期事件。
    viewModelScope.launch(Dispatchers.IO) {
      // Runs until viewModelScope is cancelled; a failing sweep is ignored so the next pass still
      // happens a minute later.
      while (isActive) {
        runCatching { localStore.sweepExpiredEvents() }
        delay(60_000L)
      }
    }
    // 本地校园墙帖子变化时同步到状态。
    viewModelScope.launch {
      // Wall post changes are not applied to state directly: persistWallPost and deleteWallPost
      // write to the local store, and the new list reaches state through this collector.
      localStore.observeWallPosts().flowOn(Dispatchers.Default).collect { cached ->
        _state.update {
          it.copy(
            data = it.data.copy(wallPosts = cached),
          )
        }
      }
    }
    // Auto sync is started in viewModelScope, so it runs for the lifetime of this view model.
    syncManager.startAutoSync(viewModelScope)
  }

  // 白噪音播放时，把播放器的播放状态与标题同步到 nowPlaying。
  private val playerListener = object : Player.Listener {
    // Registered on the controller in withController; it changes state only while noise is the
    // active media, so player events cannot overwrite a course's playback state.
    override fun onEvents(player: Player, events: Player.Events) {
      _state.update { state ->
        if (state.nowPlaying.kind == MediaKind.NOISE) {
          val title = player.currentMediaItem?.mediaMetadata?.title?.toString()
          // Counts as playing while play is requested and the player is not idle, so buffering
          // still shows as playing; a missing or blank metadata title keeps the title set by
          // playNoise.
          state.copy(
            nowPlaying = state.nowPlaying.copy(
              isPlaying = player.playWhenReady && player.playbackState != Player.STATE_IDLE,
              title = title?.takeIf { it.isNotBlank() } ?: state.nowPlaying.title,
            ),
          )
        } else {
          state
        }
      }
    }
  }

    /* ── 状态 ── */


    /* ── 服务端通道 ── */

    /* ── 本地持久化 ── */




    /* ── 端上 AI：模型仓库 + LocalLlm 引擎 ── */


    /** 首个任务开始时启动保活服务。 */
    private fun beginKeepAlive() {
        // getAndIncrement returns the previous value, so only the 0 to 1 transition starts the
        // service; a second concurrent task just raises the count.
        if (keepAliveCount.getAndIncrement() == 0) {
            TaskKeepAliveService.start(getApplication<Application>())
        }
    }

    /** 最后一个任务结束时停止保活服务，计数不低于 0。 */
    private fun endKeepAlive() {
        // Example: with two tasks the count goes 2, then 1 with the service kept, then 0 where it
        // stops; resetting to 0 keeps an extra end call from driving the count below zero.
        if (keepAliveCount.decrementAndGet() <= 0) {
            keepAliveCount.set(0)
            TaskKeepAliveService.stop(getApplication<Application>())
        }
    }

    /**
     * Releases the controller build, closes the HTTP client, model repository, local engine and
     * file store, and cancels a running model download; other coroutines end with viewModelScope.
     */
    override fun onCleared() {
        super.onCleared()
        mediaControllerFuture?.let { MediaController.releaseFuture(it) }
        mediaController = null
        api.close()
        downloadJob?.cancel()
        modelRepo.close()
        localLlm.close()
        cloudFileStore.close()
    }

    /** 跟随当前用户切换的日程流。 */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun userScopedEventsFlow(): Flow<List<EventItem>> =
        currentUserId.flatMapLatest { uid -> localStore.observeEvents(uid) }

    /** 切换到指定用户：重建按用户隔离的各存储，并重新载入该用户的数据。 */
    private fun repointUserStores(uid: String) {
        // Order matters: the id changes first so the events flow switches user, then the running
        // AI chat is cancelled and cleared so no reply lands in another user's transcript, then
        // each store is recreated for uid.
        currentUserId.value = uid
        aiChatJob?.cancel()
        aiChatJob = null
        _aiChat.value = AiChatState()
        localStore.setUser(uid)
        // The old file store is closed before its replacement is created so its resources are
        // released.
        cloudFileStore.close()
        val context: Context = getApplication<Application>()
        cloudFileStore = CloudFileStore(context, uid)
        focusStore = FocusStore(context, uid)
        focusPrefsStore = FocusPrefsStore(context, uid)
        reminderPrefsStore = ReminderPrefsStore(context, uid)
        courseProgressStore = CourseProgressStore(context, uid)
        conversationStore = ConversationStore(context, uid)
        // Local vals capture the new stores, so the coroutine below reads from them even if the
        // fields are reassigned by another switch meanwhile.
        val loanStore = LibraryLoanStore(context, uid).also { libraryLoanStore = it }
        val gStore = GradeStore(context, uid).also { gradeStore = it }
        val eStore = ExamStore(context, uid).also { examStore = it }
        // This loading is asynchronous; callers such as applyLogin continue before these values
        // reach state.
        viewModelScope.launch {
            // A blank id clears the credentials and cookie instead of reading the store for an
            // empty key.
            _authCreds.value = if (uid.isBlank()) {
                "" to ""
            } else {
                campusAuthStore.username(uid) to campusAuthStore.password(uid)
            }
            _authCookie.value = if (uid.isBlank()) "" else campusAuthStore.cookie(uid)
            // Favourite market items and used gift cards are stored per user and merged into
            // settings below.
            val (favoriteMarketIds, usedGiftCards) = settingsStore.userPrefs(uid)
            // Loans, grades and exams are read from disk on IO for a real user, and become empty
            // lists for the signed-out id.
            val loans = if (uid.isBlank()) emptyList() else withContext(Dispatchers.IO) { loadLoans(loanStore) }
            val grades = if (uid.isBlank()) emptyList() else withContext(Dispatchers.IO) { loadGrades(gStore) }
            val exams = if (uid.isBlank()) emptyList() else withContext(Dispatchers.IO) { LoadExams(eStore)() }
            // Timer presets and reminder prefs are loaded for every id, including blank, through
            // helpers given this view model.
            val presets = withContext(Dispatchers.IO) { loadTimerPresets(this@AppViewModel) }
            val reminders = withContext(Dispatchers.IO) { loadReminderPrefs(this@AppViewModel) }
            // All per-user values are written in one update so they land together.
            _state.update {
                it.copy(
                    timerPresets = presets,
                    reminderPrefs = reminders,
                    settings = it.settings.copy(favoriteMarketIds = favoriteMarketIds, usedGiftCards = usedGiftCards),
                    libraryLoans = loans,
                    grades = grades,
                    exams = exams,
                )
            }
        }
    }

    // ── Auth（账号） ──

    fun goAuthStage(stage: AuthStage) {
        _state.update { it.copy(authStage = stage) }
    }


    /**
     * Accepts both camelCase and upper snake spellings for the two admin roles; anything else,
     * including an empty string, is a student.
     */
    private fun roleOf(s: String): UserRole = when (s) {
        "superAdmin", "SUPER_ADMIN" -> UserRole.SUPER_ADMIN
        "schoolAdmin", "SCHOOL_ADMIN" -> UserRole.SCHOOL_ADMIN
        else -> UserRole.STUDENT
    }

    /**
     * The phone is trimmed, the password is passed unchanged, and the server config is captured
     * now so a later change does not affect this attempt.
     */
    fun login(phone: String, password: String) {
        val id = phone.trim()
        val cfg = _state.value.serverConfig
        // Raised synchronously, before the coroutine is scheduled.
        _authBusy.value = true
        viewModelScope.launch { performLogin(cfg, id, password) }
    }

    // ----- Auth -------------------------------------------------------------


    /** SMS quick-login with [phone] and the texted [code]. */
    fun loginSms(phone: String, code: String) = runAuth(
        call = { base -> api.login(base, LoginRequest(phone = phone.trim(), code = code.trim(), mode = "sms")) },
        onOk = { applyLogin(it, phone.trim()) },
        failMsg = "登录失败：验证码错误或手机号未注册",
    )

    /**
     * Registers on the configured server, then (handled inside [applyLogin]) lands the
     * user on onboarding.
     */
    fun register(phone: String, password: String, name: String, schoolId: String, code: String, email: String = "") =
        runAuth(
            call = { base ->
                api.register(
                    base,
                    RegisterRequest(
                        phone = phone.trim(),
                        password = password,
                        name = name.trim(),
                        schoolId = schoolId,
                        code = code.trim(),
                        email = email.trim(),
                    ),
                )
            },
            onOk = { applyLogin(it, phone.trim(), fromOnboarding = true) },
            failMsg = "注册失败：验证码错误或手机号已注册",
        )

    /** Fetch a fresh captcha challenge from the configured server. Null on failure/unconfigured. */
    suspend fun fetchCaptcha(): CaptchaChallenge? {
        // Returns null both when the server is off and when the request fails, each time after a
        // toast, so callers cannot tell the two cases apart from the result.
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先在高级设置连接服务器", "globe"); return null }
        return runCatching { api.newCaptcha(cfg.baseUrl) }
            .getOrElse { showToast("无法获取人机验证：${it.message ?: "网络错误"}", "globe"); null }
    }

    /** Ask the server to text a login code to [phone]. */
    fun requestSms(phone: String, captcha: CaptchaAnswer?, onSent: (Int) -> Unit = {}) {
        // onSent receives the integer the server returns and is called only on success; a failure
        // shows the server's error text when it can be read.
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先在高级设置连接服务器", "globe"); return }
        viewModelScope.launch {
            runCatching { api.requestSms(cfg.baseUrl, phone.trim(), captcha) }
                .onSuccess { showToast("验证码已发送", "mic"); onSent(it) }
                .onFailure { showToast(authFailMessage(it, "发送失败，请稍后重试"), "globe") }
        }
    }


    /** 通用失败提示：尽量从 Ktor 异常里解析出服务器返回的 `error` 字段，
     *  取不到则用兜底文案。 */
    internal suspend fun authFailMessage(e: Throwable, fallback: String): String {
        // Only a Ktor ResponseException carries a response body; other errors such as timeouts
        // return the fallback at once.
        val resp = (e as? ResponseException)?.response ?: return fallback
        val text = runCatching { resp.bodyAsText() }.getOrNull() ?: return fallback
        // Takes the first "error" string field with a regex rather than full JSON parsing; for a
        // body {"error":"手机号已注册"} it returns 手机号已注册, and an empty or missing value falls back.
        return Regex("\"error\"\\s*:\\s*\"([^\"]*)\"").find(text)?.groupValues?.getOrNull(1)
            ?.takeIf { it.isNotBlank() } ?: fallback
    }

    /**
     * Same flow as requestSms but sends the code to an email address; onSent has no default here.
     */
    fun requestEmailCode(email: String, captcha: CaptchaAnswer?, onSent: (Int) -> Unit) {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先在高级设置连接服务器", "globe"); return }
        viewModelScope.launch {
            runCatching { api.requestEmailCode(cfg.baseUrl, email.trim(), captcha) }
                .onSuccess { showToast("验证码已发送至学校邮箱", "mic"); onSent(it) }
                .onFailure { showToast(authFailMessage(it, "发送失败，请稍后重试"), "globe") }
        }
    }

    /**
     * onResult is called exactly once: (false, null) when the server is off or the call fails,
     * otherwise with the server's ok flag and school id.
     */
    fun verifyEmailCode(email: String, code: String, onResult: (ok: Boolean, schoolId: String?) -> Unit) {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先在高级设置连接服务器", "globe"); onResult(false, null); return }
        viewModelScope.launch {
            runCatching { api.verifyEmailCode(cfg.baseUrl, email.trim(), code.trim()) }
                .onSuccess { onResult(it.ok, it.schoolId) }
                .onFailure { onResult(false, null) }
        }
    }

    /**
     * Shared by SMS login and registration: refuses when the server is off, raises busy, runs call
     * with the captured base URL, then onOk with the response, and lowers busy when these have
     * returned.
     */
    private fun runAuth(call: suspend (String) -> LoginResponse, onOk: suspend (LoginResponse) -> Unit, failMsg: String = "操作失败，请稍后重试") {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先在高级设置连接服务器后再登录/注册", "globe"); return }
        _authBusy.value = true
        viewModelScope.launch {
            runCatching { call(cfg.baseUrl) }
                .onSuccess { onOk(it) }
                .onFailure { showToast(authFailMessage(it, failMsg), "globe") }
            _authBusy.value = false
        }
    }

    internal suspend fun applyLogin(resp: LoginResponse, phone: String, fromOnboarding: Boolean = false) {
        // An unknown or malformed tier string falls back to FREE, e.g. "plus" gives PLUS and
        // "gold" gives FREE.
        val role = roleOf(resp.role)
        val tier = runCatching { MembershipTier.valueOf(resp.tier.uppercase()) }.getOrDefault(MembershipTier.FREE)
        val user = User(id = resp.userId, name = resp.name, phone = phone, role = role, schoolId = resp.schoolId, tier = tier)
        // A profile cached for this user wins over the login response, so locally edited fields
        // survive a new login.
        val prof = profileStore.profile(resp.userId)
            ?: UserProfile(id = resp.userId, name = resp.name, schoolId = resp.schoolId, phone = phone, tier = tier, role = role)
        // Uses the school list currently in state, else keeps the current school.
        val school = _state.value.data.schools.firstOrNull { it.id == resp.schoolId } ?: _state.value.school
        // Session and API token are saved before state moves on, so calls made from here on carry
        // the new token.
        sessionStore.save(Session(loggedIn = true, token = resp.token, userId = resp.userId, role = resp.role, schoolId = resp.schoolId))
        api.setAuthToken(resp.token)
        profileStore.save(prof)
        // Registration lands on ONBOARDING at step 0, while a normal login goes straight to APP on
        // the page for the user's role.
        _state.update {
            it.copy(
                authStage = if (fromOnboarding) AuthStage.ONBOARDING else AuthStage.APP,
                user = user, school = school,
                activePage = launchPage(role),
                onboardingStep = if (fromOnboarding) 0 else it.onboardingStep,
                profile = prof
            )
        }
        // After registration the verification capabilities are fetched and onboarding is marked
        // done with the email channel chosen.
        if (fromOnboarding) {
            loadVerifyCaps()
            _state.update { it.copy(onboardingDone = true, userName = resp.name, verifyChannel = "email") }
        }
        // Stores are repointed only after the state above is set; the token counter is re-read for
        // this user because repointing does not touch it.
        repointUserStores(resp.userId)
        _state.update { it.copy(ai = it.ai.copy(tokensUsed = aiConfigStore.tokensUsed(resp.userId))) }
        // Usage and data reloads launch their own coroutines, while the conversation list load is
        // awaited here.
        refreshAiUsage()
        loadData()
        loadConversationsInternal()
        // restore the profile from the backend, keeping the local avatar when the remote one is blank
        if (_state.value.serverConfig.enabled) {
            // Any failure of the profile fetch or save is swallowed and the local profile stays.
            runCatching {
                val remote = api.getProfile(_state.value.serverConfig.baseUrl, resp.userId).toModel()
                // A remote profile with a blank name is treated as empty and ignored.
                if (remote.name.isNotBlank()) {
                    val merged = if (remote.avatarUri.isBlank()) remote.copy(avatarUri = prof.avatarUri) else remote
                    profileStore.save(merged)
                    _state.update { it.copy(profile = merged) }
                }
            }
        }
        // Opens a share link that arrived before login.
        consumePendingDeepLink()
    }

    private fun profileFromUser(u: User) = UserProfile(
        id = u.id, name = u.name, schoolId = u.schoolId, college = u.faculty,
        phone = u.phone, tier = u.tier, role = u.role, courses = u.courses
    )

    /**
     * Every non-student role gets ADMIN; students get their saved default tab, or STREAM when that
     * id matches no page.
     */
    private fun launchPage(role: UserRole): MainPage =
        if (role != UserRole.STUDENT) MainPage.ADMIN
        else MainPage.entries.find { it.id == _state.value.settings.defaultTab } ?: MainPage.STREAM

    /**
     * 更新本地资料并同步到当前用户，随后落库；已连接服务器时尽力上传。
     */
    fun updateProfile(transform: (UserProfile) -> UserProfile) {
        // transform runs once on the profile read here, outside update; the update then mirrors
        // name, phone, school, tier and college onto the user.
        val next = transform(_state.value.profile)
        _state.update { current ->
            current.copy(
                user = current.user?.copy(
                    name = next.name,
                    phone = next.phone,
                    schoolId = next.schoolId,
                    tier = next.tier,
                    faculty = next.college,
                ),
                profile = next,
            )
        }
        // The local save comes first; the upload is best-effort and only tried when the server is
        // enabled at save time.
        viewModelScope.launch {
            profileStore.save(next)
            val config = _state.value.serverConfig
            if (config.enabled) {
                // 上传失败时忽略，本地数据已保存
                runCatching { api.putProfile(config.baseUrl, next.toDto()) }
            }
        }
    }

    fun setAvatar(uri: String) {
        updateProfile { it.copy(avatarUri = uri) }
    }

    /**
     * 选择头像：复制到应用私有目录以获得稳定路径，再落库并同步。
     * 复制是 IO 操作，放在 IO dispatcher 中。
     */
    fun importAvatar(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val stored = runCatching {
                val app = getApplication<Application>()
                val dir = File(app.filesDir, "avatar").apply { mkdirs() }
                val target = File(dir, "me_${System.currentTimeMillis()}.jpg")
                app.contentResolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
                target.absolutePath
            }.getOrNull() ?: return@launch
            // setAvatar updates state and launches on viewModelScope, so it is called on Main.
            withContext(Dispatchers.Main) {
                setAvatar("file://$stored")
            }
        }
    }

    /**
     * 兑换礼品卡激活码
     */
    suspend fun redeemCode(code: String): GiftCardResult {
        val config = _state.value.serverConfig
        if (!config.enabled) return GiftCardResult(false, "请先连接服务器")

        return try {
            val record = api.redeemCode(config.baseUrl, code.trim())
            // A non-blank error in the record means the server rejected the code, and that text is
            // returned as the message.
            if (record.error.isNotBlank()) {
                return GiftCardResult(false, record.error)
            }
            // 更新本地会员权益
            val tier = MembershipTier.entries.find { it.name.lowercase() == record.tier } ?: MembershipTier.FREE
            updateProfile {
                // Expiries are kept per tier key; the new expiry overwrites any earlier one for
                // the same tier.
                val mergedExpiries = it.tierExpiries.toMutableMap().also { map -> map[record.tier] = record.expiryMs }
                val now = System.currentTimeMillis()
                // An expiry of 0 means no end; otherwise the tier is active while its expiry lies
                // in the future.
                fun active(key: String) = mergedExpiries[key]?.let { v -> v == 0L || v > now } == true
                it.copy(
                    tier = when {
                        // The highest active tier wins: pro over plus, else the redeemed tier;
                        // redeeming plus while an unexpired pro entry exists still leaves PRO.
                        active("pro") -> MembershipTier.PRO
                        active("plus") -> MembershipTier.PLUS
                        else -> tier
                    },
                    tierExpiries = mergedExpiries,
                    // 兼容旧字段：记录本次兑换的到期时间
                    tierExpiry = record.expiryMs,
                )
            }
            // Only a positive expiry is shown, formatted as yyyy-MM-dd in the device locale.
            val expiryText = if (record.expiryMs > 0) {
                "，有效期至 ${SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(record.expiryMs))}"
            } else ""
            showToast("已开通 ${tier.displayName}$expiryText", "crown")
            GiftCardResult(true, "已开通 ${tier.displayName}$expiryText")
        } catch (e: Exception) {
            // Any Exception, network errors included, becomes a failed result carrying its message
            // instead of propagating.
            GiftCardResult(false, e.message ?: "兑换失败")
        }
    }

    /**
     * 拉取全部激活码（管理员视角），并写入状态数据。
     */
    fun loadActivationCodes(): Job = viewModelScope.launch {
        // Does nothing while offline; on success the whole list in state is replaced by the
        // server's.
        val config = _state.value.serverConfig
        if (!config.enabled) return@launch
        runCatching { api.adminActivationCodes(config.baseUrl) }
            .onSuccess { codes ->
                _state.update {
                    it.copy(data = it.data.copy(activationCodes = codes))
                }
            }
            .onFailure { throwable ->
                showToast("无法加载激活码：${throwable.message}", "alert-circle")
            }
    }


    /** 生成激活码。 */
    fun createActivationCodes(tier: String, months: Int, count: Int, note: String): Job = viewModelScope.launch {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先连接服务器", "alert-circle"); return@launch }
        // New codes are appended to the list in state instead of reloading it.
        runCatching {
            api.createActivationCodes(cfg.baseUrl, CreateActivationCodeRequest(tier, months, count, note))
        }.onSuccess { codes ->
            _state.update { s ->
                s.copy(data = s.data.copy(activationCodes = s.data.activationCodes + codes))
            }
            showToast("已生成 ${codes.size} 张激活码", "check")
        }.onFailure { e ->
            showToast("生成失败：${e.message}", "alert-circle")
        }
    }

    /** 删除服务器上的激活码。 */
    fun deleteActivationCode(id: String): Job = viewModelScope.launch {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) return@launch
        // The code is removed from state only after the server confirms the delete.
        runCatching { api.deleteActivationCode(cfg.baseUrl, id) }
            .onSuccess {
                _state.update { s ->
                    s.copy(data = s.data.copy(
                        activationCodes = s.data.activationCodes.filter { it.id != id }
                    ))
                }
            }
            .onFailure { e -> showToast("删除失败：${e.message}", "alert-circle") }
    }

    /** CSV 批量导入激活码。 */
    fun importActivationCodesCsv(csv: String): Job = viewModelScope.launch {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先连接服务器", "alert-circle"); return@launch }
        // The CSV text is passed to the API unchanged; the returned codes are appended to the
        // list.
        runCatching { api.importActivationCodes(cfg.baseUrl, csv) }
            .onSuccess { codes ->
                _state.update { s -> s.copy(data = s.data.copy(activationCodes = s.data.activationCodes + codes)) }
                showToast("已导入 ${codes.size} 张", "check")
            }
            .onFailure { e -> showToast("导入失败：${e.message}", "alert-circle") }
    }

    /** 进入注册流程。 */
    fun startRegister() {
        _state.update { it.copy(authStage = AuthStage.REGISTER) }
    }

    /** 注册完成，进入入驻引导。 */
    fun finishRegister() {
        // Starts the wizard at step 0 and fetches verification capabilities for it.
        _state.update { it.copy(authStage = AuthStage.ONBOARDING, onboardingStep = 0) }
        loadVerifyCaps()
    }

    // ————— 入驻引导 —————

    /** 完成入驻引导：将表单填写的资料写入 Profile，然后进入主界面 */
    fun completeOnboarding() {
        // Returns early without a signed-in user; each blank onboarding field keeps the stored
        // profile value, while school id and the two verification flags are always taken from
        // onboarding state.
        val s = _state.value
        val user = s.user ?: return
        updateProfile { p ->
            p.copy(
                name = s.onboardingRealName.ifBlank { p.name },
                idCardNo = s.onboardingIdNo.trim().ifBlank { p.idCardNo },
                studentNo = s.onboardingStudentNo.ifBlank { p.studentNo },
                college = s.onboardingCollege.ifBlank { p.college },
                major = s.onboardingMajor.ifBlank { p.major },
                campus = s.onboardingCampus.ifBlank { p.campus },
                gender = s.onboardingGender.ifBlank { p.gender },
                birthDate = s.onboardingBirthDate.ifBlank { p.birthDate },
                nativePlace = s.onboardingNativePlace.ifBlank { p.nativePlace },
                schoolId = s.school.id,
                realNameVerified = s.onboardingRealnameVerified,
                schoolVerified = s.onboardingXuexinDone,
                verifyMethod = s.onboardingSchoolMethod
            )
        }
        // launchPage uses the user captured before updateProfile, whose role updateProfile does
        // not change.
        _state.update { st ->
            st.copy(authStage = AuthStage.APP, activePage = launchPage(user.role))
        }
        consumePendingDeepLink()
    }




    /**
     * Order: the token is cleared first so no later request carries it, stores are repointed to
     * the signed-out id, the session is cleared in the background, then state is rebuilt.
     */
    fun logout() {
        api.setAuthToken(null)
        repointUserStores("")
        viewModelScope.launch {
            // The conversation list is then read from the store bound to the blank user id.
            sessionStore.clear()
            // 登出后重新拉取会话
            loadConversationsInternal()
        }
        // A fresh AppState is built, so onboarding fields and verification flags return to
        // defaults. Only theme, server config, data source and settings are kept, and the notice
        // list is emptied.
        _state.update {
            AppState(
                booted = true,
                authStage = AuthStage.LOGIN,
                palette = it.palette,
                darkMode = it.darkMode,
                islandEnabled = it.islandEnabled,
                serverConfig = it.serverConfig,
                data = it.data.copy(notices = emptyList()),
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
        // Changing school blanks the college, major and campus picked for the previous one.
        it.copy(school = s, onboardingCollege = "", onboardingMajor = "", onboardingCampus = "")
    }

    /**
     * 拉取服务器认证能力，结果存到 state.verifyCaps。
     * 未启用服务器 → no-op。
     */
    fun loadVerifyCaps() {
        // A failed fetch is ignored and the earlier verifyCaps stay in state.
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) return
        viewModelScope.launch {
            runCatching { api.verifyCaps(cfg.baseUrl) }
                .onSuccess { caps -> _state.update { it.copy(verifyCaps = caps) } }
        }
    }

    /**
     * 实名认证：先从身份证号解析性别 / 出生日期 / 籍贯，再发起核验，
     * 结果经 onResult(ok, pending) 回调。
     */
    fun runRealnameVerify(onResult: (ok: Boolean, pending: Boolean) -> Unit) {
        // The id number and the values derived from it are captured before launching, so edits
        // made during verification do not change what is checked; the work is done by another
        // runRealnameVerify overload.
        val cfg = _state.value.serverConfig
        val st = _state.value
        val idNo = st.onboardingIdNo.trim()
        // Gender, birth date and native place are parsed locally from the id number by IdCard.
        val gender = IdCard.gender(idNo)
        val birthDate = IdCard.birthDate(idNo)
        val originPlace = IdCard.nativePlace(idNo)

        viewModelScope.launch {
            runRealnameVerify(cfg, this@AppViewModel, onResult, st, idNo, gender, birthDate, originPlace)
        }
    }

    /**
     * 学籍核验。通过 → onboardingXuexinDone=true。
     */
    fun runSchoolVerify(method: String, onResult: (ok: Boolean, pending: Boolean) -> Unit) {
        // The config and state are captured on the caller's thread and passed in; results arrive
        // through onResult.
        val cfg = _state.value.serverConfig
        val st = _state.value
        viewModelScope.launch {
            runSchoolVerify(method, cfg, st, onResult)
        }
    }

    // ─── 课程平台连接（mock）────────────────────────────────────
    fun connectCoursePlatform(id: String) {
        // Marks the platform "connecting", then "connected" one second later; no network call is
        // made and there is no failure path.
        _state.update { st -> st.copy(coursePlatformStatus = st.coursePlatformStatus + (id to "connecting")) }
        viewModelScope.launch {
            delay(1000)
            _state.update { st -> st.copy(coursePlatformStatus = st.coursePlatformStatus + (id to "connected")) }
        }
    }

    // ─── 设置变更助手（持久化 + 状态同步）────────────────────────

    private fun paletteFromId(id: String): Palette =
        Palette.entries.firstOrNull { it.id == id } ?: Palette.INDIGO

    /**
     * The new settings are computed from the current ones outside update; palette, dark mode and
     * island flag are also copied into top-level fields that the theme reads.
     */
    private fun updateSettings(transform: (UserSettings) -> UserSettings) {
        val newSettings = transform(_state.value.settings)
        _state.update {
            it.copy(
                palette = paletteFromId(newSettings.paletteId),
                darkMode = newSettings.darkMode,
                islandEnabled = newSettings.islandEnabled,
                settings = newSettings,
            )
        }
        // The user id is captured before launching so per-user prefs are saved under the user
        // active at the time of the change.
        val uid = currentUserId.value
        viewModelScope.launch {
            // Global settings and per-user prefs are saved separately; favourites and used gift
            // cards are saved under the user id, where repointUserStores reads them back.
            settingsStore.save(newSettings)
            settingsStore.saveUserPrefs(uid, newSettings.favoriteMarketIds, newSettings.usedGiftCards)
        }
    }

    fun setPalette(p: Palette) = updateSettings { it.copy(paletteId = p.id) }
    fun setDarkMode(v: Boolean) = updateSettings { it.copy(darkMode = v) }
    fun toggleIslandEvents() = updateSettings { it.copy(islandEnabled = !it.islandEnabled) }
    fun setIslandEnabled(v: Boolean) = updateSettings { it.copy(islandEnabled = v) }
    /** 当前已装入的语言包列表：(code, 显示名) */
    fun availableLocales(): List<Pair<String, String>> =
        I18n.loadPacks(getApplication()).values.map { it.code to it.name }
    fun setLocale(code: String) = updateSettings { it.copy(locale = code) }
    fun setDefaultTab(id: String) = updateSettings { it.copy(defaultTab = id) }
    /** 隐藏/显示底栏标签；「流」不可隐藏 */
    fun setTabHidden(id: String, hidden: Boolean) {
        // The stream tab can never be hidden; requests for it are ignored.
        if (id == "stream") return
        updateSettings {
            val s = it.hiddenTabs
            it.copy(hiddenTabs = if (hidden) s + id else s - id)
        }
        // 隐藏的正是当前停留的标签 → 切回流，避免停在不可见标签
        if (hidden && _state.value.activePage.id == id) {
            _state.update { s -> s.copy(activePage = MainPage.STREAM) }
        }
    }
    fun setTabOrder(order: List<String>) = updateSettings { it.copy(tabOrder = order) }
    /**
     * An unknown field name leaves settings unchanged but still triggers a save.
     */
    fun setNotify(field: String, v: Boolean) = updateSettings {
        when (field) {
            "market" -> it.copy(notifyMarket = v)
            "school" -> it.copy(notifySchool = v)
            "ai" -> it.copy(notifyAi = v)
            "ddl" -> it.copy(notifyDdl = v)
            "dnd" -> it.copy(dndEnabled = v)
            "todo" -> it.copy(notifyTodo = v)
            "class" -> it.copy(notifyClass = v)
            else -> it
        }
    }
    fun setDndWindow(start: String, end: String) = updateSettings { it.copy(dndStart = start, dndEnd = end) }
    fun setPrivShowCollege(v: Boolean) = updateSettings { it.copy(privShowCollege = v) }
    fun setPrivProfileVisible(v: Boolean) = updateSettings { it.copy(privProfileVisible = v) }
    fun setLabEdgeBack(v: Boolean) = updateSettings { it.copy(labEdgeBack = v) }
    fun setLabImmersiveStream(v: Boolean) = updateSettings { it.copy(labImmersiveStream = v) }
    fun setDevShowFps(v: Boolean) = updateSettings { it.copy(devShowFps = v) }

    /**
     * Switching page also closes any open radial menu.
     */
    fun goPage(p: MainPage) = _state.update { it.copy(activePage = p, radial = RadialMode.NONE) }
    /**
     * Remembers the chosen view per page; an existing entry for the page is replaced.
     */
    fun setView(page: MainPage, viewId: String) =
        _state.update { it.copy(views = it.views + (page to viewId), radial = RadialMode.NONE) }

    /**
     * Opening or closing a radial resets the highlight to -1, which is no item.
     */
    fun openFocusRadial() = _state.update { it.copy(radial = RadialMode.FOCUS, radialHighlight = -1) }
    fun openLayoutRadial() = _state.update { it.copy(radial = RadialMode.LAYOUT, radialHighlight = -1) }
    fun closeRadial() = _state.update { it.copy(radial = RadialMode.NONE, radialHighlight = -1) }
    /**
     * Returns the same state object when the highlight is unchanged, avoiding a copy on repeated
     * drag moves.
     */
    fun setRadialHighlight(i: Int) = _state.update { if (it.radialHighlight == i) it else it.copy(radialHighlight = i) }

    /**
     * An index outside the page's layouts, such as -1, only closes the radial without switching
     * view or toasting.
     */
    fun commitLayoutDrag(index: Int) {
        val page = _state.value.activePage
        val layouts = PageLayouts.forPage(page)
        if (index in layouts.indices) {
            val lay = layouts[index]
            setView(page, lay.id)
            showToast("已切换 · ${lay.label}", lay.iconName)
        }
        // setView already set radial to NONE; this also clears the highlight and covers the
        // out-of-range case.
        _state.update { it.copy(radial = RadialMode.NONE, radialHighlight = -1) }
    }

    /**
     * Opening a tool closes the radial in the same update.
     */
    fun openFocusTool(t: FocusTool) = _state.update { it.copy(radial = RadialMode.NONE, focusTool = t) }
    fun closeFocusTool() = _state.update { it.copy(focusTool = null) }

    fun openOverlay(o: OverlayKind) = _state.update { it.copy(overlay = o) }
    fun closeOverlay() = _state.update { it.copy(overlay = OverlayKind.NONE) }

    /** 首次引导未看过则自动启动 */
    fun maybeStartFirstRunTutorial(): Job =
        viewModelScope.launch {
            // Only shows the tutorial; it is marked seen when finishTutorial runs, so quitting
            // earlier shows it again next time.
            if (!settingsStore.tutorialSeen()) {
                _state.update { it.copy(showTutorial = true) }
            }
        }

    fun startTutorial() = _state.update { it.copy(showTutorial = true) }
    fun finishTutorial() {
        _state.update { it.copy(showTutorial = false) }
        viewModelScope.launch { settingsStore.setTutorialSeen(true) }
    }

    private val appContext = app.applicationContext


    fun recordTap(origin: Offset) { lastTapOrigin = origin }

    /**
     * Every toast text is also written to appLogs through log; each toast gets its own object and
     * its own timer.
     */
    fun showToast(text: String, iconName: String) {
        // The timestamp keeps two toasts with the same text distinct values.
        val toast = ToastState(text, iconName, System.currentTimeMillis())
        _state.update { it.copy(toast = toast) }
        log(text)
        viewModelScope.launch {
            kotlinx.coroutines.delay(1900)
            // Clears the toast only if it is still the one set above when the 1900 ms delay ends;
            // a newer toast is left to its own timer.
            _state.update { current ->
                if (current.toast === toast) current.copy(toast = null) else current
            }
        }
    }

    /**
     * Keeps only the newest 200 lines: with 200 lines stored, adding one drops the oldest.
     */
    fun log(line: String) {
        // Local time, month-day and time of day, without a year.
        val ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM-dd HH:mm:ss"))
        _state.update { it.copy(appLogs = (it.appLogs + "[$ts] $line").takeLast(200)) }
    }

    fun clearLogs() = _state.update { it.copy(appLogs = emptyList()) }

    /**
     * Only toasts the result and leaves serverConfig's probe fields alone; it runs even while the
     * server is disabled, since only a blank URL is refused.
     */
    fun pingServer() {
        val sc = _state.value.serverConfig
        if (sc.baseUrl.isBlank()) { showToast("未配置服务器地址", "globe"); return }
        log("联通测试 → ${sc.baseUrl}")
        viewModelScope.launch {
            // Latency covers the whole health call as measured on the device.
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
        // The counter is bumped outside update, so a retried update lambda reuses the same id.
        nextSubId++
        _state.update {
            it.copy(subStack = it.subStack + SubpageEntry(
                id = nextSubId, type = type, title = title,
                refId = refId,
                origin = lastTapOrigin,
            ))
        }
        // Opening the upgrade checkout also refreshes the profile from the server.
        if (type == "upgrade-checkout") refreshUserProfile()
    }

    /** 异步从 FenraNix 服务端拉取当前用户档案，回写 DataStore + AppState。
     *  失败时静默保留本地数据。 */
    fun refreshUserProfile() {
        val sc = _state.value.serverConfig
        val id = _state.value.user?.id ?: return
        // Needs an enabled server and a signed-in user with a non-blank id; otherwise nothing
        // happens.
        if (!sc.enabled || id.isBlank()) return
        viewModelScope.launch {
            runCatching {
                val p = api.getProfile(sc.baseUrl, id).toModel()
                if (p.name.isBlank()) return@runCatching   // 档案无名时不覆盖本地数据
                // 服务端未返回头像时沿用本地档案中的头像
                val prev = _state.value.profile
                // Same merge rule as applyLogin: a blank remote avatar keeps the local one.
                val merged = p.copy(
                    avatarUri = p.avatarUri.ifBlank { prev.avatarUri },
                )
                profileStore.save(merged)
                // Only the tier is copied onto the user; its name and school stay as they were.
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
        // Failures also give null, so callers cannot tell them from a disabled server or blank id.
        return runCatching { api.getProfile(sc.baseUrl, userId).toModel() }.getOrNull()
    }

    fun popSub() {
        _state.update {
            // Popping an empty stack leaves state unchanged.
            if (it.subStack.isNotEmpty()) it.copy(subStack = it.subStack.dropLast(1)) else it
        }
    }

    /**
     * A new URL clears probe state, message and health, since they described the old address; it
     * neither reloads data nor probes the new one.
     */
    fun setServerUrl(url: String) {
        _state.update { state ->
            state.copy(
                serverConfig = state.serverConfig.copy(
                    baseUrl = url,
                    probe = ServerProbe.IDLE,
                    message = "",
                    health = null
                )
            )
        }
        // Persisted in the background; state already holds the new URL.
        viewModelScope.launch { configStore.setBaseUrl(url) }
    }

    fun setServerEnabled(enabled: Boolean) {
        _state.update { state ->
            state.copy(serverConfig = state.serverConfig.copy(enabled = enabled))
        }
        viewModelScope.launch { configStore.setEnabled(enabled) }
        // Enabling reloads from the server at once; disabling swaps data for the local cache and
        // sets an offline notice.
        if (enabled) {
            loadData()
        } else {
            // With the server off, show the locally cached data instead.
            viewModelScope.launch {
                // localAppData is read inside the update lambda on the main dispatcher, and runs
                // again if update retries.
                _state.update { state ->
                    val localData = localStore.localAppData()
                    state.copy(
                        data = localData,
                        dataSource = "local",
                        offlineNotice = "已关闭服务器连接，当前展示本地缓存数据。"
                    )
                }
            }
        }
    }

    fun dismissOfflineNotice() {
        _state.update { it.copy(offlineNotice = null) }
    }

    fun resetServerUrl() {
        // Goes through setServerUrl, so probe state is reset and the default URL is persisted too.
        setServerUrl(ServerConfigStore.DEFAULT_BASE_URL)
    }

    fun testServerConnection() {
        // Probes the URL in state even while the server is disabled.
        val baseUrl = _state.value.serverConfig.baseUrl
        _state.update { state ->
            state.copy(
                serverConfig = state.serverConfig.copy(
                    probe = ServerProbe.TESTING,
                    message = "正在连接…",
                    health = null
                )
            )
        }
        viewModelScope.launch {
            val started = System.currentTimeMillis()
            try {
                val health = api.health(baseUrl)
                val latency = System.currentTimeMillis() - started
                // Copies the server's counts into a summary for display.
                val summary = ServerHealthSummary(
                    name = health.name,
                    version = health.version,
                    schools = health.counts.schools,
                    notes = health.counts.notes,
                    courses = health.counts.courses,
                    market = health.counts.market,
                    notices = health.counts.notices,
                    files = health.counts.files
                )
                _state.update {
                    it.copy(
                        serverConfig = it.serverConfig.copy(
                            probe = ServerProbe.OK,
                            message = "连接成功 · ${health.name} v${health.version}",
                            latencyMs = latency,
                            health = summary
                        )
                    )
                }
                // Enabled is read again after the call, so a toggle made during the probe is
                // respected; data reloads only when enabled.
                if (_state.value.serverConfig.enabled) {
                    loadData()
                }
            } catch (error: Exception) {
                // Any Exception marks the probe FAILED and clears health; latencyMs keeps its
                // earlier value.
                _state.update {
                    it.copy(
                        serverConfig = it.serverConfig.copy(
                            probe = ServerProbe.FAILED,
                            message = "连接失败：${error.message ?: error.javaClass.simpleName}",
                            health = null
                        )
                    )
                }
            }
        }
    }

    fun loadData() {
        val config = _state.value.serverConfig
        // Offline the local cache replaces data, with online courses derived for the current
        // school, and the AI model list is refreshed.
        if (!config.enabled) {
            viewModelScope.launch {
                _state.update { current ->
                    current.copy(
                        data = withDerivedOnlineCourses(localStore.localAppData()),
                        dataSource = "local",
                    )
                }
                refreshAiModels()
            }
            return
        }

        viewModelScope.launch {
            // Online loading is done by loadDataBody with the config captured when loadData was
            // called.
            loadDataBody(config)
        }
    }

    fun resetServerData() {
        val config = _state.value.serverConfig
        if (!config.enabled) return
        viewModelScope.launch {
            // The reset result is ignored; data is reloaded in either case.
            runCatching { api.resetServer(config.baseUrl) }
            loadData()
        }
    }

    /**
     * Replaces the whole school list in state, caches it locally and, when online, pushes the
     * whole list.
     */
    fun updateSchools(list: List<School>) = mutateData(
        apply = { it.copy(schools = list) },
        push = { api.putSchools(it, list.map(School::toDto)) },
        cacheLocal = { localStore.cacheSchools(list) },
    )

    fun updateNotes(list: List<Note>) = mutateData(
        apply = { it.copy(notes = list) },
        push = { api.putNotes(it, list.map(Note::toDto)) },
        cacheLocal = { localStore.cacheNotes(list) },
    )

    fun addSchool(name: String, short: String, features: Map<String, Boolean>, badge: String = "") {
        val cleanName = name.trim()
        // A blank name is refused with a toast; the short name falls back to the first two
        // characters of the name.
        if (cleanName.isBlank()) { showToast("请填写学校名称", "school"); return }
        // New schools take the next accent colour in rotation
        val colors = listOf(Color(0xFF5B5BF0), Color(0xFF10C08A), Color(0xFFF0922E), Color(0xFFB257F0), Color(0xFF2BA6E0), Color(0xFFFF5A4D))
        // The colour is chosen by the current school count modulo 6, so the seventh school, with
        // count 6, takes the first colour again.
        val color = colors[_state.value.data.schools.size % colors.size]
        // Passed flags are folded onto SchoolFeatures defaults; keys not passed keep their default
        // value.
        val featureSet = features.entries.fold(SchoolFeatures()) { acc, (k, v) -> acc.withId(k, v) }
        // The id is "sch-" plus the first 8 characters of a random UUID.
        val school = School(
            id = "sch-${UUID.randomUUID().toString().take(8)}",
            name = cleanName,
            short = short.trim().ifBlank { cleanName.take(2) },
            color = color,
            features = featureSet,
            badge = badge.trim(),
        )
        updateSchools(_state.value.data.schools + school)
        showToast("已新建学校 ${school.name}", "check")
    }

    fun updateSchool(school: School) {
        if (school.name.isBlank()) { showToast("请填写学校名称", "school"); return }
        // Replaces by id; an unknown id leaves the list as it was but it is still saved and the
        // toast still shows.
        updateSchools(_state.value.data.schools.map { if (it.id == school.id) school else it })
        showToast("已保存 ${school.name}", "check")
    }

    fun deleteSchool(schoolId: String) {
        updateSchools(_state.value.data.schools.filterNot { it.id == schoolId })
        showToast("已删除该学校", "trash")
    }

    fun setSchoolFeature(schoolId: String, key: String, enabled: Boolean) {
        // Only the matching school's feature changes, but the full list is pushed.
        updateSchools(_state.value.data.schools.map {
            if (it.id == schoolId) it.copy(features = it.features.withId(key, enabled)) else it
        })
    }

    fun updateAdminTiers(list: List<AdminTier>) {
        // Passes no cacheLocal, so this change is not written to the local store here.
        mutateData(
            apply = { it.copy(adminTiers = list) },
            push = { cur -> api.putAdminTiers(cur, list.map { it.toDto() }) }
        )
    }

    fun updateConnectors(list: List<AdminConnector>) {
        // Like the tiers, this list is not written to the local store here.
        mutateData(
            apply = { it.copy(connectors = list) },
            push = { cur -> api.putConnectors(cur, list.map { it.toDto() }) }
        )
    }

    /** 整体替换商品列表：推送到服务端，并缓存到本地。 */
    fun updateMarket(list: List<MarketItem>) {
        mutateData(
            apply = { it.copy(market = list) },
            push = { cur -> api.putMarket(cur, list.map { it.toDto() }) },
            cacheLocal = { localStore.cacheMarket(list) }
        )
    }

    fun addMarketItem(
        title: String,
        price: String,
        category: String,
        color: Color,
        location: String,
        desc: String,
        sellerReply: String,
        origPrice: String = "",
        condition: String = "",
        tradeMethod: String = "",
        images: List<String> = emptyList(),
        buyUrl: String = "",
    ) {
        // Title and price are required; blank input returns silently without a toast.
        if (title.isBlank() || price.isBlank()) return
        val me = _state.value.user
        val prof = _state.value.profile
        // The seller falls back to "me" and "我" when signed out; sub joins the non-blank category
        // and location with " · ", e.g. just the category when location is blank.
        val item = MarketItem(
            id = "m-${UUID.randomUUID()}",
            title = title.trim(), price = price.trim(),
            sub = listOf(category, location).filter { it.isNotBlank() }.joinToString(" · "),
            color = color, views = 0, desc = desc.trim(),
            origPrice = origPrice.trim(), condition = condition.trim(),
            tradeMethod = tradeMethod.trim(),
            sellerId = me?.id ?: "me", sellerName = me?.name ?: "我",
            sellerCollege = me?.faculty ?: "",
            sellerReply = sellerReply.trim(), createdAt = System.currentTimeMillis(),
            images = images, buyUrl = buyUrl.trim(),
            // 发布时快照卖家当下的身份徽章（真名实勋 / 在校实勋原型旁），不追溯。
            sellerRealName = prof.realNameVerified,
            sellerSchoolVerified = prof.schoolVerified)
        // New items go to the front of the list.
        updateMarket(listOf(item) + _state.value.data.market)
        showToast("已发布到跳蚤市场", "check")
    }

    /** 编辑已发布商品——就地修改标题/描述/品类/新旧等字段，不重置浏览/点赞。 */
    fun updateMarketItem(
        id: String,
        title: String,
        price: String,
        category: String,
        color: Color,
        location: String,
        desc: String,
        sellerReply: String,
        origPrice: String = "",
        condition: String = "",
        tradeMethod: String = "",
        images: List<String>? = null,
        buyUrl: String = "",
    ) {
        if (title.isBlank() || price.isBlank()) return
        // An unknown id returns without changes; views, likes, seller and creation time come from
        // the existing item.
        val cur = _state.value.data.market.find { it.id == id } ?: return
        val updated = cur.copy(
            title = title.trim(), price = price.trim(),
            sub = listOf(category, location).filter { it.isNotBlank() }.joinToString(" · "),
            color = color, desc = desc.trim(),
            origPrice = origPrice.trim(), condition = condition.trim(),
            tradeMethod = tradeMethod.trim(), sellerReply = sellerReply.trim(),
            // images=null 表示不改图；非 null 则替换
            images = images ?: cur.images,
            buyUrl = buyUrl.trim())
        // The edited item keeps its place in the list.
        updateMarket(_state.value.data.market.map { if (it.id == id) updated else it })
        showToast("已更新商品", "check")
    }

    /** 删除一件商品。 */
    fun deleteMarketItem(id: String) {
        updateMarket(_state.value.data.market.filterNot { it.id == id })
        showToast("已删除商品", "trash")
    }

    /** 收藏/取消收藏一件商品（按 id，写入 settings）+ 吐司。 */
    fun toggleMarketFavorite(id: String) {
        val s = _state.value.settings
        // True when the id was absent, so it is added; otherwise it is removed.
        val nowFav = id !in s.favoriteMarketIds
        updateSettings { it.copy(
            favoriteMarketIds = if (nowFav) s.favoriteMarketIds + id else s.favoriteMarketIds - id
        ) }
        showToast(if (nowFav) "已收藏" else "已取消收藏", "heart")
    }

    fun recordMarketView(itemId: String) {
        val config = _state.value.serverConfig
        if (!config.enabled) return
        // Views are counted only while online and only for items present in state.
        val item = _state.value.data.market.firstOrNull { it.id == itemId } ?: return
        // Views of one's own listing are not counted.
        if (item.sellerId.isNotBlank() && item.sellerId == _state.value.user?.id) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { api.recordMarketView(config.baseUrl, itemId) }
                .onSuccess { dto ->
                    withContext(Dispatchers.Main) { RecordMarketViewUpdate(this@AppViewModel, itemId, dto)() }
                    runCatching { localStore.cacheMarket(_state.value.data.market) }
                }
        }
    }

    // Picks a stable colour from the palette for the given name.
    private fun avatarColorFor(name: String): Color =
        wallAvatarColors[(name.hashCode() and 0x7FFFFFFF) % wallAvatarColors.size]

    /**
     * Single write path for posts: upsert in the local store, whose change reaches state through
     * the init collector, then a best-effort server upsert; failures in either step are swallowed.
     */
    private fun persistWallPost(post: WallPost) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localStore.upsertWallPost(post) }
            // The server config is read when the coroutine runs.
            val config = _state.value.serverConfig
            if (config.enabled) {
                runCatching { api.upsertWallPost(config.baseUrl, post.toDto()) }
            }
        }
    }

    fun addWallPost(content: String, images: List<String> = emptyList(), attachments: List<Attachment> = emptyList(), topic: String = "") {
        // A post needs text, an image or an attachment; otherwise nothing happens.
        if (content.isBlank() && images.isEmpty() && attachments.isEmpty()) return
        val profile = _state.value.profile
        // The author name prefers the profile, then the user, then "我", and the avatar colour
        // comes from that name.
        val authorName = profile.name.ifBlank { _state.value.user?.name ?: "我" }
        // State is not touched here; the post appears once the local store emits.
        persistWallPost(WallPost(
            id = "wall-${UUID.randomUUID()}",
            authorName = authorName,
            authorCollege = profile.college.ifBlank { _state.value.user?.faculty.orEmpty() },
            authorColor = avatarColorFor(authorName),
            content = content.trim(),
            images = images,
            attachments = attachments,
            topic = topic.trim(),
            createdAt = System.currentTimeMillis(),
            authorAvatar = profile.avatarUri,
            authorId = _state.value.user?.id.orEmpty(),
            authorRealName = profile.realNameVerified,
            authorSchoolVerified = profile.schoolVerified
        ))
        showToast("已发布到校园墙", "check")
    }

    fun canManageWall(post: WallPost): Boolean {
        val user = _state.value.user ?: return false
        // Admins may manage any post; students only their own, and a post with a blank authorId
        // matches no student.
        return user.role != UserRole.STUDENT ||
            (post.authorId.isNotBlank() && post.authorId == user.id)
    }

    fun editWallPost(postId: String, content: String, images: List<String> = emptyList(), attachments: List<Attachment> = emptyList(), topic: String = "") {
        val post = _state.value.data.wallPosts.firstOrNull { it.id == postId } ?: return
        if (!canManageWall(post)) { showToast("无权编辑该帖子", "lock"); return }
        // An edit that would leave the post empty is ignored silently, after the permission check.
        if (content.isBlank() && images.isEmpty() && attachments.isEmpty()) return
        // Author, likes, comments and creation time are kept from the stored post.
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
            val config = _state.value.serverConfig
            if (config.enabled) {
                runCatching { api.deleteWallPost(config.baseUrl, postId) }
            }
        }
        // The toast shows right away, before the local delete has finished.
        showToast("已删除帖子", "trash")
    }

    fun toggleWallLike(postId: String) {
        val post = _state.value.data.wallPosts.firstOrNull { it.id == postId } ?: return
        val nextLiked = !post.liked
        // Flips the like; the count never drops below 0, e.g. unliking at 0 stays 0. There is no
        // permission check here.
        persistWallPost(post.copy(
            liked = nextLiked,
            likeCount = (post.likeCount + if (nextLiked) 1 else -1).coerceAtLeast(0)
        ))
    }

    fun addWallComment(postId: String, content: String) {
        if (content.isBlank()) return
        val post = _state.value.data.wallPosts.find { it.id == postId } ?: return
        val profile = _state.value.profile
        val name = profile.name.ifBlank { _state.value.user?.name ?: "我" }
        val comment = WallComment(
            id = "wc-${UUID.randomUUID()}",
            authorName = name,
            authorColor = avatarColorFor(name),
            content = content.trim(),
            createdAt = System.currentTimeMillis(),
            authorAvatar = profile.avatarUri,
        )
        // The whole post, with the comment appended, is written again.
        persistWallPost(post.copy(comments = post.comments + comment))
    }

    /**
     * One thread per item and buyer, e.g. item "m-1" with buyer "u7" gives "mkt-m-1-u7".
     */
    private fun threadIdFor(itemId: String, buyerId: String): String = "mkt-$itemId-$buyerId"

    /**
     * Falls back to "me" when signed out.
     */
    private fun myId(): String = _state.value.user?.id ?: "me"

    /**
     * Defaults to the current user as buyer; passing another buyer id reads that buyer's thread.
     */
    fun chatFlow(itemId: String, buyerId: String = myId()): Flow<List<ChatMessage>> =
        localStore.observeThread(threadIdFor(itemId, buyerId))

    /**
     * Emits the chat sessions the local store has for this item.
     */
    fun itemSessions(itemId: String): Flow<List<MarketChatSession>> =
        localStore.observeItemSessions(itemId)

    fun openChat(itemId: String, buyerId: String = myId()) {
        val item = _state.value.data.market.find { it.id == itemId } ?: return
        val threadId = threadIdFor(itemId, buyerId)
        val isBuyer = buyerId == myId()
        viewModelScope.launch(Dispatchers.IO) {
            val server = _state.value.serverConfig
            if (server.enabled) {
                runCatching {
                    // Server history is merged into the local store before the local history is
                    // checked.
                    api.threadMessages(server.baseUrl, threadId).forEach { localStore.saveMessage(it.toModel()) }
                }
            }
            // Only a buyer opening their own thread gets the canned greeting.
            if (!isBuyer) return@launch
            val history = localStore.messages(threadId)
            // An empty thread for an item with an auto-reply gets that reply as its first message.
            if (history.isEmpty() && item.sellerReply.isNotBlank()) {
                val seller = ChatMessage(
                    id = "msg-${UUID.randomUUID()}",
                    threadId = threadId,
                    senderId = item.sellerId.ifBlank { "seller" },
                    senderName = item.sellerName.ifBlank { "卖家" },
                    content = item.sellerReply,
                    sentAt = System.currentTimeMillis(),
                )
                localStore.saveMessage(seller)
            }
        }
    }

    fun sendChatMessage(itemId: String, text: String, buyerId: String = myId()) {
        if (text.isBlank()) return
        val item = _state.value.data.market.find { it.id == itemId } ?: return
        val threadId = threadIdFor(itemId, buyerId)
        // The sender is the signed-in user, or the buyer id when signed out.
        val currentId = _state.value.user?.id ?: buyerId
        // Needs a non-blank sellerId, so nobody counts as seller of an item without one.
        val isSeller = _state.value.user?.id == item.sellerId && item.sellerId.isNotBlank()
        val participants = listOf(buyerId, item.sellerId.ifBlank { "seller" })
        // Name falls back from user name to profile name to "我".
        val nameCombined = (_state.value.user?.name ?: "").ifBlank { _state.value.profile.name }.ifBlank { "我" }
        val message = ChatMessage(
            id = "msg-${UUID.randomUUID()}",
            threadId = threadId,
            senderId = currentId,
            senderName = nameCombined,
            content = text.trim(),
            sentAt = System.currentTimeMillis(),
        )
        viewModelScope.launch(Dispatchers.IO) {
            val server = _state.value.serverConfig
            // The message is saved locally first; the server send is best-effort.
            runCatching { localStore.upsertMessage(message) }
            if (server.enabled) runCatching { api.sendMessage(server.baseUrl, message.toDto(participants)) }
            // 卖家本人发言时不触发自动回复
            if (isSeller || item.sellerReply.isBlank()) return@launch
            // The auto-reply is stamped 1 ms after now so it sorts after the message just sent,
            // and it is pushed to the server like a normal message.
            val seller = ChatMessage(
                id = "msg-${UUID.randomUUID()}",
                threadId = threadId,
                senderId = item.sellerId.ifBlank { "seller" },
                senderName = item.sellerName.ifBlank { "卖家" },
                content = item.sellerReply,
                sentAt = System.currentTimeMillis() + 1,
            )
            runCatching { localStore.saveMessage(seller) }
            if (server.enabled) runCatching { api.sendMessage(server.baseUrl, seller.toDto(participants)) }
        }
    }


    // ---- notices ----
    fun updateNotices(list: List<Notice>) =
        mutateData(
            apply = { it.copy(notices = list) },
            push = { base -> api.putNotices(base, list.map { it.toDto() }) },
        )

    // ---- admin users ----
    fun updateAdminUsers(list: List<AdminUser>) =
        mutateData(
            apply = { it.copy(adminUsers = list) },
            push = { base -> api.putAdminUsers(base, list.map { it.toDto() }) },
            cacheLocal = { localStore.cacheAdminUsers(list) },
        )

    /**
     * Pushes the whole admin user list, not just the edited entry.
     */
    fun editAdminUser(id: String, transform: (AdminUser) -> AdminUser) =
        updateAdminUsers(_state.value.data.adminUsers.map { if (it.id == id) transform(it) else it })

    /**
     * Removes by id and pushes the remaining list.
     */
    fun deleteAdminUser(id: String) =
        updateAdminUsers(_state.value.data.adminUsers.filter { it.id != id })

    fun createAdminUser(name: String, phone: String, password: String, role: String, tier: String, college: String) {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) {
            showToast("请先连接服务器", "globe")
            return
        }
        viewModelScope.launch {
            runCatching {
                // The password is sent as typed; name, phone and college are trimmed and the tier
                // is lowercased.
                api.createUser(
                    cfg.baseUrl,
                    CreateUserRequest(
                        name = name.trim(),
                        phone = phone.trim(),
                        password = password,
                        role = role,
                        tier = tier.lowercase(),
                        college = college.trim(),
                    ),
                )
            }.onSuccess { dto ->
                val model = dto.toModel()
                // The created user is appended to the list and the list is cached locally.
                val newList = _state.value.data.adminUsers + model
                _state.update { it.copy(data = it.data.copy(adminUsers = newList)) }
                runCatching { localStore.cacheAdminUsers(newList) }
                showToast("已新建用户 ${model.name}", "users")
            }.onFailure {
                showToast("新建失败：手机号可能已存在", "globe")
            }
        }
    }

    // ---- notes：先更新本地状态，再写入本地并同步 ----
    fun saveNote(note: Note) {
        // 即刻更新本地状态
        _state.update { current ->
            val list = current.data.notes
            // Upsert by id: an existing note is replaced in place, a new one is appended at the
            // end.
            val newList = if (list.any { it.id == note.id }) {
                list.map { if (it.id == note.id) note else it }
            } else {
                list + note
            }
            current.copy(data = current.data.copy(notes = newList))
        }
        // 写入本地并生成事件，然后立刻同步一次
        viewModelScope.launch(Dispatchers.IO) {
            // Each step's failure is ignored so the next one still runs, and the events are read
            // back afterwards in any case.
            runCatching { localStore.upsertNoteWithEvents(note) }
            runCatching { syncManager.syncDirtyEvents() }
            // 队列状态可能变了，重新读一次
            refreshEvents()
        }
    }

    fun addNote(title: String, body: String, tags: List<String> = emptyList(), courseId: String = "", kind: String = "note") {
        // The note colour is picked at random from these five values.
        val colors = listOf(0xFFF0922EL, 0xFF5B5BF0L, 0xFF10C08AL, 0xFF2BA6E0L, 0xFFB257F0L)
        val id = "note-${java.util.UUID.randomUUID()}"
        val note = Note(
            id = id,
            kind = if (parseTodos(body).isNotEmpty()) "todo" else kind,
            title = title.ifBlank { "未命名笔记" },
            body = body,
            tags = tags,
            courseId = courseId,
            order = _state.value.data.notes.size,
            time = "刚刚",
            color = androidx.compose.ui.graphics.Color(colors.random()),
        )
        saveNote(note)
    }

    fun duplicateNote(noteId: String) {
        val src = _state.value.data.notes.find { it.id == noteId } ?: return
        // The copy gets a new id, a " 副本" suffix and the last order; body, tags and course are
        // kept.
        saveNote(src.copy(
            id = "note-${java.util.UUID.randomUUID()}",
            title = src.title + " 副本",
            order = _state.value.data.notes.size,
            time = "刚刚",
        ))
    }

    fun reorderNotes(orderedIds: List<String>) {
        _state.update { s: AppState ->
            val byId = s.data.notes.associateBy { it.id }
            // Ids not in state are dropped; notes not listed keep their old order and follow the
            // listed ones, e.g. notes a, b, c with ids [c, a] give c(0), a(1), then b.
            val reordered = orderedIds.mapIndexedNotNull { i, id ->
                byId[id]?.copy(order = i)
            }
            val remaining = s.data.notes.filter { it.id !in orderedIds.toSet() }
            s.copy(data = s.data.copy(notes = reordered + remaining))
        }
        // 持久化当前显示顺序
        viewModelScope.launch(Dispatchers.IO) {
            // Only the listed ids are stored as the new order.
            runCatching { localStore.setNoteOrder(orderedIds) }
        }
    }

    fun toggleNoteTodo(noteId: String, ordinal: Int) {
        val note = _state.value.data.notes.find { it.id == noteId } ?: return
        val toggled = note.copy(body = toggleTodo(note.body, ordinal))
        saveNote(toggled)
    }

    fun deleteNote(noteId: String) {
        // The note is looked up before removal so the background step knows whether it existed.
        val note = _state.value.data.notes.find { it.id == noteId }
        _state.update { s: AppState ->
            s.copy(data = s.data.copy(notes = s.data.notes.filter { it.id != noteId }))
        }
        viewModelScope.launch(Dispatchers.IO) { deleteNoteRemote(note, noteId) }
    }

    /** 删除本地笔记及其待办事件；已连接服务器时把剩下的笔记整表推上去。 */
    private suspend fun deleteNoteRemote(note: Note?, noteId: String) {
        // An unknown id deletes nothing locally.
        if (note == null) return
        localStore.deleteNoteWithEvents(noteId)
        val cfg = _state.value.serverConfig
        // The remaining list is read from state after the removal and pushed as the server's whole
        // note list.
        if (cfg.enabled) runCatching { api.putNotes(cfg.baseUrl, _state.value.data.notes.map { it.toDto() }) }
    }

    /** 手动上传单条笔记到云端。 */
    fun uploadNote(noteId: String) {
        viewModelScope.launch {
            // The upload runs on IO; its error message, if any, shows in the failure toast.
            runCatching { withContext(Dispatchers.IO) { uploadNoteNow(noteId) } }
                .onSuccess { showToast("已上传到云端", "check") }
                .onFailure { e -> showToast("上传失败：${e.message ?: "未连接"}", "globe") }
        }
    }

    /** 手动同步事件到云端。 */
    fun syncNow() {
        viewModelScope.launch {
            // The sync runs on IO and the toast reports success or the error message.
            runCatching { withContext(Dispatchers.IO) { syncNowWithManager() } }
                .onSuccess { showToast("已同步事件到云端", "sync") }
                .onFailure { e -> showToast("同步失败：${e.message ?: "未连接"}", "globe") }
        }
    }

    fun addEvent(
        title: String,
        eventType: String,
        timeline: List<com.fenranix.app.data.model.TimelinePoint>,
        attachments: List<Attachment> = emptyList(),
        memo: String = "",
        location: String = "",
        teacher: String = "",
        seat: String = "",
    ) {
        // The user id is put into the channel JSON; "me" when signed out.
        val userId = _state.value.user?.id ?: "me"
        // Timeline points need both a name and a time; attachments below need both a name and a
        // URL.
        val cleanTimeline = timeline.filter { it.name.isNotBlank() && it.time.isNotBlank() }
        // A blank type becomes "memo", while a blank title uses eventTypeLabel of the type as
        // passed.
        val event = EventItem(
            id = "evt-${java.util.UUID.randomUUID()}",
            eventType = eventType.ifBlank { "memo" },
            title = title.ifBlank { eventTypeLabel(eventType) },
            channel = """{"memo":"$userId"}""",
            capturedAt = System.currentTimeMillis(),
            timeline = cleanTimeline,
            attachments = attachments.filter { it.name.isNotBlank() && it.url.isNotBlank() },
            memo = memo.trim(),
            location = location.trim(),
            teacher = teacher.trim(),
            seat = seat.trim(),
            // 状态由时间线推导。
            active = computeActive(cleanTimeline),
            original = """{"source":"manual"}""",
        )
        // The new event goes to the front of the list and is marked dirty for sync.
        upsertEventLocal(event, true)
    }

    fun duplicateEvent(id: String) {
        val source = _state.value.data.events.find { it.id == id } ?: return
        // The copy keeps the timeline, so active is recomputed against the current time.
        upsertEventLocal(source.copy(
            id = "evt-${java.util.UUID.randomUUID()}",
            title = source.title + " 副本",
            capturedAt = System.currentTimeMillis(),
            active = computeActive(source.timeline),
        ), true)
    }

    /** 保存编辑后的事件：原位替换，状态按新时间线重算。 */
    fun updateEvent(event: EventItem) = upsertEventLocal(event.copy(active = computeActive(event.timeline)), false)


    /** 删除本地事件。立即本地删除，再后台尽力同步。 */
    fun deleteEvent(id: String) {
        _state.update {
            // State first, then the local delete and a sync of dirty events, each ignoring
            // failures.
            it.copy(data = it.data.copy(events = it.data.events.filterNot { e -> e.id == id }))
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localStore.deleteEvent(id) }
            runCatching { syncManager.syncDirtyEvents() }
        }
    }

    /**
     * 应用 AI 助手返回的 [EventAction]（创建 / 删除事件）。
     * 写入本地并刷新列表，返回面向用户的执行结果说明。
     */
    fun applyAiEventAction(action: EventAction): String {
        return when (action) {
            is EventAction.Create -> {
                // The action's time becomes a single "时间" point; without one the timeline is empty
                // and computeActive treats the event as active.
                val timeline = if (action.time.isNotBlank())
                    listOf(TimelinePoint("时间", action.time)) else emptyList()
                addEvent(
                    title = action.title,
                    eventType = action.eventType,
                    timeline = timeline,
                    memo = action.memo,
                    location = action.location,
                    teacher = action.teacher,
                    seat = action.seat,
                )
                // Toasts and returns a result line; aiConfirmActions joins these lines into the
                // action card.
                showToast("已创建事件 · ${action.title}", "check")
                "已创建事件「${action.title}」" +
                    if (action.time.isNotBlank()) " · ${action.time}" else ""
            }
            is EventAction.Delete -> {
                // EventSkill chooses the target from the events in state; null means no match and
                // nothing is deleted.
                val target = EventSkill.resolveDelete(action, _state.value.data.events)
                if (target == null) {
                    showToast("未找到要删除的事件", "globe")
                    "未找到匹配的事件，未执行删除。"
                } else {
                    deleteEvent(target.id)
                    showToast("已删除事件 · ${target.title}", "check")
                    "已删除事件「${target.title}」"
                }
            }
        }
    }

    /**
     * prepend inserts at the front after removing any copy with the same id; otherwise the event
     * replaces its match in place, and an unknown id leaves state unchanged while the store still
     * receives the event.
     */
    private fun upsertEventLocal(event: EventItem, prepend: Boolean) {
        _state.update { st ->
            val events = if (prepend) {
                listOf(event) + st.data.events.filterNot { it.id == event.id }
            } else {
                st.data.events.map { if (it.id == event.id) event else it }
            }
            st.copy(data = st.data.copy(events = events))
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localStore.upsertEvent(event, markDirty = true) }
            runCatching { syncManager.syncDirtyEvents() }
        }
    }

    /** 先清理过期事件，再立即从 LocalStore 重读事件。 */
    suspend fun reloadEventsNow() {
        // Sweep and read run in one IO block, so the list read already excludes the events just
        // swept.
        val fresh = withContext(Dispatchers.IO) {
            localStore.sweepExpiredEvents()
            localStore.events()
        }
        _state.update { it.copy(data = it.data.copy(events = fresh)) }
    }

    // ================== Timetable（课表） ==================

    /** 课表 Flow。 */
    fun timetable(schoolId: String): Flow<Timetable> = timetableStore.flow(schoolId)

    /** 保存整张课表，同时按课表重新生成「上课」事件。 */
    fun saveTimetable(t: Timetable) {
        // Class events depend on the timetable's slot times and term start, so they are rebuilt
        // from all stored courses after saving.
        viewModelScope.launch {
            timetableStore.set(t)
            val courses = withContext(Dispatchers.IO) { localStore.courses() }
            regenerateClassEvents(courses)
        }
    }


    fun setCasCredentials(user: String, pass: String) {
        // State changes at once; the store write is keyed by the user id at call time, which is
        // blank while signed out.
        _authCreds.value = user to pass
        val uid = currentUserId.value
        viewModelScope.launch { campusAuthStore.setCredentials(uid, user, pass) }
    }


    /** 按当前院校 + 目标种类发起授权请求。 */
    fun startCourseTableSync() =
        launchAuth(TargetKind.COURSE_TABLE, "同步课表", "该学校暂未支持课表抓取")
    fun syncGrades() =
        launchAuth(TargetKind.GRADES, "同步成绩", "该学校暂未支持成绩查询")
    fun syncExams() =
        launchAuth(TargetKind.EXAMS, "同步考试安排", "该学校暂未支持考试安排")

    // ── 保存登录得到的 Cookie（去除首尾空白） ──
    fun setCasCookie(cookie: String) {
        // The cookie is trimmed both in state and in the store.
        _authCookie.value = cookie.trim()
        val uid = currentUserId.value
        viewModelScope.launch { campusAuthStore.setCookie(uid, cookie.trim()) }
    }

    /**
     * Passes the school id as refId; onAuthResult uses it to report the scraped seats to the
     * server.
     */
    fun syncLibrarySeats() =
        launchAuth(TargetKind.LIBRARY_SEATS, "图书馆座位", "该学校暂未支持座位抓取", liveId = _state.value.school.id)

    fun openLibraryReserve() =
        launchAuth(TargetKind.LIBRARY_RESERVE, "图书馆预约", "该学校暂未支持在线预约")

    fun syncLibraryAccount() =
        launchAuth(TargetKind.LIBRARY_ACCOUNT, "借阅书目", "该学校暂未支持借阅查询")

    fun autoRefreshLibraryAccount() {
        val school = _state.value.school
        // A school without a library account target, or an auth request already pending, skips the
        // silent refresh.
        val profile = SchoolCampusConfigs.bySchool(school.id) ?: return
        if (profile.target(TargetKind.LIBRARY_ACCOUNT) == null ||
            _state.value.authRequest != null
        ) return
        val (username, password) = _authCreds.value
        // Both campus username and password must be present.
        if (username.isBlank() || password.isBlank()) return
        val lastSavedAt = libraryLoanStore?.lastSavedAt() ?: 0L
        // Skips when the loans were saved within the last 10 minutes: saved 4 minutes ago skips,
        // 11 minutes ago syncs; a never-saved store gives 0 and proceeds.
        if (lastSavedAt > System.currentTimeMillis() - 10 * 60 * 1000L) return
        syncLibraryAccount()
    }

    /**
     * CSV / PDF 导入课表：读取文件并解析，得到的课程交给 applyScrapedCourses。
     */
    fun importCourseTable(uri: Uri, isPdf: Boolean) {
        viewModelScope.launch {
            // The file is read on IO; null and empty bytes both count as unreadable.
            val bytes = withContext(Dispatchers.IO) { readCourseTableBytes(uri) }
            if (bytes == null || bytes.isEmpty()) {
                showToast("无法读取文件", "close")
                return@launch
            }
            // Parsing runs on Default; an empty result ends with a hint tailored to the file type.
            val list = withContext(Dispatchers.Default) { parseCourseTable(isPdf, bytes) }
            if (list.isEmpty()) {
                showToast(
                    if (isPdf) "PDF 未解析出课程，建议改用 CSV 导入"
                    else "CSV 未解析出课程，请检查列格式",
                    "close"
                )
                return@launch
            }
            // Imported courses go through the same path as scraped ones, replacing the user's
            // course list.
            applyScrapedCourses(list)
        }
    }

    /**
     * 发起授权请求：当前院校不支持该目标时提示，否则载入已存的凭据与 Cookie 后设置 authRequest。
     */
    private fun launchAuth(
        kind: TargetKind,
        label: String,
        unsupportedMessage: String,
        vpnUrl: String = "",
        liveId: String = "",
    ) {
        val school = _state.value.school
        val profile = SchoolCampusConfigs.bySchool(school.id)
        // A school with no campus config, or none for this kind, is refused before anything else.
        if (profile?.target(kind) == null) {
            showToast(unsupportedMessage, "globe")
            return
        }
        viewModelScope.launch {
            val uid = currentUserId.value
            // Credentials and cookie are reloaded from the store for the current user before the
            // request appears.
            _authCreds.value = campusAuthStore.username(uid) to campusAuthStore.password(uid)
            _authCookie.value = campusAuthStore.cookie(uid)
            // A non-null authRequest is what onAuthResult checks; cancelAuth and successful
            // results clear it.
            _state.update {
                it.copy(
                    authRequest = AuthRequest(
                        schoolId = school.id,
                        kind = kind,
                        title = label,
                        vpnUrl = vpnUrl,
                        refId = liveId,
                    )
                )
            }
        }
    }

    /** 同步在线课程直播列表：走授权弹窗。 */
    fun syncCourseLives(classId: String) {
        if (classId.isBlank()) return
        val school = _state.value.school
        // Needs an online course config for the current school.
        val oc = SchoolCampusConfigs.bySchool(school.id)?.onlineCourse ?: run {
            showToast("该学校暂未支持在线课程", "globe")
            return
        }
        // 标记本次请求为直播列表
        _state.update { it.copy(onlineCourseLiveList = true) }
        // vpnUrl is the lives page for this class and refId carries the class id, which
        // onAuthResult uses as the key for the result.
        launchAuth(
            TargetKind.ONLINE_COURSE_LIVES,
            "${oc.name}直播",
            "该学校暂未支持在线课程",
            vpnUrl = oc.livesUrl(classId),
            liveId = classId,
        )
    }

    /** 打开在线课程内容页：走授权弹窗。 */
    fun openOnlineCourse(classId: String) {
        if (classId.isBlank()) return
        val school = _state.value.school
        val oc = SchoolCampusConfigs.bySchool(school.id)?.onlineCourse ?: run {
            showToast("该学校暂未支持在线课程", "globe")
            return
        }
        // Opens the content page for the class; onAuthResult does nothing with ONLINE_COURSE
        // results.
        launchAuth(
            TargetKind.ONLINE_COURSE,
            oc.name,
            "该学校暂未支持在线课程",
            vpnUrl = oc.contentUrl(classId),
            liveId = classId,
        )
    }

    /** 打开直播详情：同样走授权弹窗。 */
    fun openLive(classId: String, liveId: String) {
        if (classId.isBlank() || liveId.isBlank()) return
        val school = _state.value.school
        val oc = SchoolCampusConfigs.bySchool(school.id)?.onlineCourse ?: run {
            showToast("该学校暂未支持在线课程", "globe")
            return
        }
        // Opens one live's detail page; refId still carries the class id.
        launchAuth(
            TargetKind.ONLINE_COURSE,
            "${oc.name}直播",
            "该学校暂未支持在线课程",
            vpnUrl = oc.liveDetailUrl(classId, liveId),
            liveId = classId,
        )
    }

    fun onAuthNeedUser() {
        // Marks the pending request as revealed; with none pending it stays null.
        _state.update { s ->
            s.copy(authRequest = s.authRequest?.copy(revealed = true))
        }
    }

    fun cancelAuth() {
        _state.update { it.copy(authRequest = null) }
    }

    fun onAuthResult(kind: TargetKind, json: String) {
        // Results are ignored when no request is pending or when the kind differs, e.g. a late
        // course table result after a grades sync started.
        val req = _state.value.authRequest ?: return
        if (req.kind != kind) return
        when (kind) {
            // Each kind follows one pattern: parse; if anything was found, clear the request and
            // apply it, else reveal the request to the user.
            TargetKind.COURSE_TABLE -> {
                val courses = parseScrapedCourses(json)
                if (courses.isNotEmpty()) {
                    _state.update { it.copy(authRequest = null) }
                    viewModelScope.launch { applyScrapedCourses(courses) }
                } else {
                    onAuthNeedUser()
                }
            }
            TargetKind.GRADES -> {
                val grades = parseScrapedGrades(json)
                if (grades.isNotEmpty()) {
                    _state.update { it.copy(authRequest = null) }
                    viewModelScope.launch { applyScrapedGrades(grades) }
                } else {
                    onAuthNeedUser()
                }
            }
            TargetKind.EXAMS -> {
                val exams = parseScrapedExams(json)
                if (exams.isNotEmpty()) {
                    _state.update { it.copy(authRequest = null) }
                    viewModelScope.launch { applyScrapedExams(exams) }
                } else {
                    onAuthNeedUser()
                }
            }
            TargetKind.LIBRARY_SEATS -> {
                val areas = parseScrapedSeats(json)
                if (areas.isNotEmpty()) {
                    _state.update { it.copy(authRequest = null) }
                    viewModelScope.launch(Dispatchers.IO) {
                        // The store merges the areas into this school's library data and returns
                        // the result, which state gets through withDerivedOnlineCourses.
                        val booked = localStore.applySeatAreas(req.schoolId, areas)
                        _state.update { st ->
                            st.copy(
                                data = withDerivedOnlineCourses(st.data.copy(library = booked)),
                            )
                        }
                        val serverConfig = _state.value.serverConfig
                        // Seats are reported only while online and only when the request carried
                        // an id in refId.
                        if (serverConfig.enabled && req != null && req.refId.isNotEmpty()) {
                            reportSeatsToServer(serverConfig, req.refId, areas)
                        }
                        showToast("图书馆座位已更新", "check")
                    }
                } else {
                    onAuthNeedUser()
                }
            }
            TargetKind.LIBRARY_ACCOUNT -> {
                val loans = parseScrapedLoans(json)
                if (loans.isNotEmpty()) {
                    _state.update { it.copy(authRequest = null) }
                    viewModelScope.launch(Dispatchers.IO) {
                        // Loans are saved before state changes; without a store they are only held
                        // in state.
                        libraryLoanStore?.save(loans)
                        _state.update { st -> st.copy(libraryLoans = loans) }
                        showToast("借阅已更新 · ${loans.size} 本", "check")
                    }
                } else {
                    onAuthNeedUser()
                }
            }
            // Lives are keyed by class id, replacing any earlier list for that class, and the
            // request is cleared in the same update.
            TargetKind.ONLINE_COURSE_LIVES -> {
                val lives = parseScrapedLives(json, req.refId)
                if (lives.isNotEmpty()) {
                    val cid = req.refId
                    _state.update {
                        it.copy(
                            authRequest = null,
                            courseLives = it.courseLives + (cid to lives),
                            courseLivesLoading = false,
                        )
                    }
                    showToast("直播/回放已更新 · ${lives.size} 场", "check")
                } else {
                    onAuthNeedUser()
                }
            }
            // These kinds produce no data to apply here.
            TargetKind.ONLINE_COURSE -> Unit
            TargetKind.LIBRARY_RESERVE -> Unit
        }
    }

    private suspend fun applyScrapedCourses(courses: List<Course>) {
        // Scraped courses are cached under the user id, blank when signed out, then the combined
        // stored course list is read back.
        val userId = _state.value.user?.id ?: ""
        withContext(Dispatchers.IO) { localStore.cacheScrapedCourses(userId, courses) }
        val combined = withContext(Dispatchers.IO) { localStore.courses() }
        _state.update { st ->
            val u = st.user?.copy(courses = courses.map { it.id })
            st.copy(
                user = u ?: st.user,
                data = withDerivedOnlineCourses(st.data.copy(courses = combined)),
            )
        }
        // Class events are rebuilt from the scraped courses only, not the combined list.
        regenerateClassEvents(courses)
        val serverConfig = _state.value.serverConfig
        if (serverConfig.enabled) {
            // The push is best-effort; the toast shows either way.
            withContext(Dispatchers.IO) { runCatching { api.putCourses(serverConfig.baseUrl, courses.map { it.toDto() }) } }
        }
        showToast("课表已同步 · ${courses.size} 门课", "check")
    }

    // ── 持久化存储 ─────────────────────────────────────────────────────────


    /** 根据当前作息 + 学期起始 **周一** + 课程课时，重新生成**全部**课表时间轴事件。 */
    private suspend fun regenerateClassEvents(courses: List<Course>) {
        val schoolId = _state.value.school.id
        val t = timetableStore.get(schoolId)
        // Without a parseable term start Monday nothing is regenerated and the existing class
        // events stay.
        val monday = runCatching { LocalDate.parse(t.termStartMonday) }.getOrNull() ?: return
        val fmt = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        val now = LocalDateTime.now()
        val out = mutableListOf<EventItem>()
        // For each session and week, day = term Monday + (week − 1) weeks + (weekday − 1) days,
        // e.g. week 3, weekday 2 is 15 days after the term Monday.
        for (c in courses) for (s in c.sessions) {
            // Sessions whose start or end period has no slot, whose weekday is outside 1..7, or
            // whose slot times do not parse are skipped.
            val a = t.slot(s.startPeriod) ?: continue
            val b = t.slot(s.endPeriod) ?: continue
            if (s.weekday !in 1..7) continue
            val start = runCatching { java.time.LocalTime.parse(a.start) }.getOrNull() ?: continue
            val end = runCatching { java.time.LocalTime.parse(b.end) }.getOrNull() ?: continue
            for (w in s.weeks) {
                val day = monday.plusWeeks((w - 1).toLong()).plusDays((s.weekday - 1).toLong())
                val st = LocalDateTime.of(day, start)
                val en = LocalDateTime.of(day, end)
                val loc = listOf(s.location, s.campus).filter { it.isNotBlank() }.joinToString(" · ")
                // The id is built from course, week, weekday and start period, so a rebuild yields
                // the same ids; active is true while the class has not ended.
                out += EventItem(
                    id = "class-${c.id}-w$w-d${s.weekday}-p${s.startPeriod}",
                    eventType = "classes",
                    title = c.name,
                    channel = """{"classes":"${c.id}"}""",
                    capturedAt = System.currentTimeMillis(),
                    timeline = listOf(TimelinePoint("上课", st.format(fmt)), TimelinePoint("下课", en.format(fmt))),
                    teacher = c.teacher,
                    active = en.isAfter(now),
                    original = """{"courseId":"${c.id}"}""",
                    location = loc,
                )
            }
        }
        withContext(Dispatchers.IO) { RegenerateClassEvents(this@AppViewModel, out)() }
    }

    /** 解析页面抓取的原始课程 JSON，交给 CourseTableImport.buildCourses 构建课程。 */
    private fun parseScrapedCourses(json: String): List<Course> {
        // Invalid JSON or a non-array gives an empty list, which onAuthResult treats as needing
        // the user.
        val arr = runCatching { Json.parseToJsonElement(json).jsonArray }.getOrNull() ?: return emptyList()
        val rows = arr.mapNotNull { el ->
            val o = runCatching { el.jsonObject }.getOrNull() ?: return@mapNotNull null
            fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
            // Missing or non-integer numbers read as 0; strings are trimmed and missing ones are
            // empty.
            fun i(k: String) = (o[k] as? JsonPrimitive)?.intOrNull ?: 0
            // Rows need a name or a code; others are dropped.
            if (s("name").isBlank() && s("code").isBlank()) return@mapNotNull null
            CourseTableImport.ScrapedRow(
                name = s("name"), code = s("code"), teacher = s("teacher"),
                weekday = i("weekday"), startPeriod = i("startPeriod"), endPeriod = i("endPeriod"),
                location = s("location"), campus = s("campus"), weeks = s("weeks"), classId = s("classId"),
            )
        }
        return CourseTableImport.buildCourses(rows)
    }

    // ── 在线课（CoursePlatform）↔ 学校课程匹配 ─────────────────────────────

    /** 若当前学校配置了 onlineCourse，则从课表课程（有 classId 即视为在线课）派生在线课列表；
     *  否则保留现有 onlineCourses。 */
    internal fun withDerivedOnlineCourses(data: AppData): AppData {
        // The online course config is looked up for the school in state at call time.
        val school = SchoolCampusConfigs.bySchool(_state.value.school.id)
        // With an online course config the list is rebuilt from courses; otherwise the existing
        // online courses are kept and only rehydrated.
        val derived = if (school?.onlineCourse != null) {
            deriveOnlineCourses(data.courses, data.coursePlatforms)
        } else {
            data.onlineCourses
        }
        // 从存储恢复进度/继续播放点。
        val hydrated = derived.map { hydrateCourseProgress(it) }
        return data.copy(onlineCourses = hydrated)
    }

    private fun hydrateCourseProgress(oc: OnlineCourse): OnlineCourse {
        // Live items and items without a duration are returned unchanged.
        if (oc.live || oc.dur <= 0) return oc
        val saved = courseProgressStore.get(oc.id)
        if (saved <= 0) return oc
        // Example: saved 1800 s of 3600 gives at 1800 and progress 0.5; saved 5000 is capped to
        // 3600 with progress 1.
        val cur = saved.coerceAtMost(oc.dur)
        return oc.copy(at = cur, progress = (cur.toFloat() / oc.dur.toFloat()).coerceIn(0f, 1f))
    }

    fun coursePosition(courseId: String): Int = courseProgressStore.get(courseId)

    /** 保存播放进度 + 同步到内存 state。 */
    fun saveCoursePosition(courseId: String, sec: Int) {
        // Negative positions become 0; the stored value is not capped, while the value in state is
        // capped to the duration when one is known.
        val safe = sec.coerceAtLeast(0)
        viewModelScope.launch(Dispatchers.IO) {
            courseProgressStore.set(courseId, safe)
        }
        _state.update { s ->
            val idx = s.data.onlineCourses.indexOfFirst { it.id == courseId }
            // A course not in state only has its stored position changed.
            if (idx < 0) return@update s
            val old = s.data.onlineCourses[idx]
            val cur = if (old.dur > 0) safe.coerceAtMost(old.dur) else safe
            val progress = if (old.dur > 0) (cur.toFloat() / old.dur.toFloat()).coerceIn(0f, 1f) else old.progress
            val updated = old.copy(at = cur, progress = progress)
            s.copy(data = s.data.copy(onlineCourses = s.data.onlineCourses.toMutableList().apply { this[idx] = updated }))
        }
    }

    private fun deriveOnlineCourses(courses: List<Course>, platforms: List<CoursePlatform>): List<OnlineCourse> {
        val school = SchoolCampusConfigs.bySchool(_state.value.school.id) ?: return emptyList()
        val cfg = school.onlineCourse ?: return emptyList()
        val plat = platforms.firstOrNull { it.id == cfg.platformId }
        val color = plat?.color ?: androidx.compose.ui.graphics.Color(0xFF3B82F6)
        // Every course with a classId becomes an online course on the configured platform,
        // coloured like that platform or the fallback; its duration is 0, so hydrateCourseProgress
        // leaves it unchanged.
        return courses.filter { it.classId.isNotBlank() }.map { c ->
            OnlineCourse(
                id = c.id, platform = cfg.platformId, title = c.name, teacher = c.teacher,
                color = color, progress = 0f, lecture = "", at = 0, dur = 0, updated = "",
                live = false, classId = c.classId,
            )
        }
    }

  // This file shows part 22 of the AppViewModel class. This part turns scraped JSON text
  // into lists of seats, loans, live courses, grades and exams. The members it relies on
  // and that are declared in other parts of the class are:
  //   private val _state: MutableStateFlow<AppState>
    /** 把 JSON 数组解析为座位区域列表；无名称或不是对象的元素跳过。 */
    private fun parseScrapedSeats(json: String): List<SeatArea> {
        val arr = runCatching {
            Json.parseToJsonElement(json).jsonArray
        }.getOrNull() ?: return emptyList()
        val out = mutableListOf<SeatArea>()
        for (el in arr) {
            val o = runCatching { el.jsonObject }.getOrNull() ?: continue
            // Areas without a name are skipped.
            val name = o.str("name").takeIf { it.isNotBlank() } ?: continue
            // occupied maps seat keys to booleans; non-boolean values are dropped and a missing or
            // non-object field gives an empty map.
            val occupied = (o["occupied"] as? JsonObject)?.entries?.mapNotNull { (k, v) ->
                (v as? JsonPrimitive)?.booleanOrNull?.let { k to it }
            }?.toMap().orEmpty()
            // free and total default to 0 while lonely defaults to -1 when absent.
            out += SeatArea(
                name = name,
                free = o.int("free"),
                total = o.int("total"),
                lonely = (o["lonely"] as? JsonPrimitive)?.intOrNull ?: -1,
                occupied = occupied,
            )
        }
        return out
    }

    /**
     * Missing, non-primitive or non-integer values read as 0.
     */
    private fun JsonObject.int(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: 0

    /** 把 JSON 数组解析为借阅列表。 */
    private fun parseScrapedLoans(json: String): List<LibraryLoan> {
        val arr = runCatching {
            Json.parseToJsonElement(json).jsonArray
        }.getOrNull() ?: return emptyList()
        val out = mutableListOf<LibraryLoan>()
        for (el in arr) {
            val o = runCatching { el.jsonObject }.getOrNull() ?: continue
            // A loan needs a title.
            val title = o.str("title").takeIf { it.isNotBlank() } ?: continue
            // renewable defaults to true and overdue to false when absent.
            out += LibraryLoan(
                title = title,
                author = o.str("author"),
                due = o.str("due"),
                renewable = (o["renewable"] as? JsonPrimitive)?.booleanOrNull ?: true,
                overdue = o.bool("overdue"),
            )
        }
        return out
    }

    /**
     * A missing, null or non-primitive value gives an empty string; other values are trimmed.
     */
    private fun JsonObject.str(key: String): String =
        (this[key] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    private fun JsonObject.bool(key: String): Boolean =
        (this[key] as? JsonPrimitive)?.booleanOrNull ?: false

    /**
     * Missing or non-numeric values read as 0.0.
     */
    private fun JsonObject.double(key: String): Double =
        (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0

    /** 把 JSON 数组解析为直播列表。本校配置了在线课程平台且 id 非空时给出详情地址，否则为空串。 */
    private fun parseScrapedLives(json: String, classId: String): List<CourseLive> {
        // The config is taken from the current school when parsing, not from the request.
        val onlineCourse = SchoolCampusConfigs.bySchool(_state.value.school.id)?.onlineCourse
        val arr = runCatching {
            Json.parseToJsonElement(json).jsonArray
        }.getOrNull() ?: return emptyList()
        val out = mutableListOf<CourseLive>()
        for (el in arr) {
            val o = runCatching { el.jsonObject }.getOrNull() ?: continue
            val id = o.str("id")
            val title = o.str("title")
            // An item is kept if it has an id or a title; an untitled one is named "直播".
            if (id.isBlank() && title.isBlank()) continue
            // A detail URL is built only with a config and a non-blank id.
            out += CourseLive(
                id = id,
                title = title.ifBlank { "直播" },
                time = o.str("time"),
                status = o.str("status"),
                detailUrl = if (onlineCourse != null && id.isNotBlank())
                    onlineCourse.liveDetailUrl(classId, id) else "",
            )
        }
        return out
    }

    /** 把 JSON 数组解析为成绩列表，学期名由 termDisplay 统一成可读标签。 */
    private fun parseScrapedGrades(json: String): List<Grade> {
        val arr = runCatching {
            Json.parseToJsonElement(json).jsonArray
        }.getOrNull() ?: return emptyList()
        val parsed = mutableListOf<Grade>()
        for (el in arr) {
            val o = runCatching { el.jsonObject }.getOrNull() ?: continue
            // A grade needs a course name.
            val course = o.str("course").takeIf { it.isNotBlank() } ?: continue
            val termCode = o.str("termCode")
            // credits, gpa and creditGpa default to 0.0 and numeric to true; the term text goes
            // through termDisplay.
            parsed += Grade(
                termCode = termCode,
                course = course,
                score = o.str("score"),
                credits = o.double("credits"),
                gpa = o.double("gpa"),
                creditGpa = o.double("creditGpa"),
                numeric = (o["numeric"] as? JsonPrimitive)?.booleanOrNull ?: true,
                code = o.str("code"),
                term = termDisplay(o.str("term"), termCode),
            )
        }
        // 按 学期+课号（无课号时用课程名）去重，同键保留后出现的一条。
        return parsed.associateBy { "${it.termCode}|${it.code.ifBlank { it.course }}" }.values.toList()
    }

    /** 学期标签：字段里已含中文时直接用；否则由代码“2024-2025-1”推出“2024-2025学年 第一学期”。 */
    private fun termDisplay(name: String, code: String): String {
        // Any CJK ideograph in the name means it is already readable and it is returned unchanged.
        if (name.isNotBlank() && name.any { it.code in 0x4E00..0x9FA5 }) return name
        // Otherwise the code must contain the pattern of two four-digit years and a term digit;
        // without it the name, or else the code, is returned.
        val m = Regex("""(\d{4})-(\d{4})-(\d)""").find(code) ?: return name.ifBlank { code }
        // Digits 1 to 3 get Chinese ordinals; any other digit, e.g. 4, gives "第4学期".
        val term = when (m.groupValues[3]) {
            "1" -> "第一学期"
            "2" -> "第二学期"
            "3" -> "第三学期"
            else -> "第${m.groupValues[3]}学期"
        }
        return "${m.groupValues[1]}-${m.groupValues[2]}学年 $term"
    }

    private fun parseScrapedExams(json: String): List<Exam> {
        val arr = runCatching {
            Json.parseToJsonElement(json).jsonArray
        }.getOrNull() ?: return emptyList()
        val parsed = mutableListOf<Exam>()
        for (el in arr) {
            val o = runCatching { el.jsonObject }.getOrNull() ?: continue
            // An exam needs a course name.
            val course = o.str("course").takeIf { it.isNotBlank() } ?: continue
            val time = o.str("time")
            val term = o.str("term")
            // 取首个 yyyy-MM-dd 样式日期用于排序；无日期时为空串
            val date = Regex("""\d{4}-\d{2}-\d{2}""").find(time)?.value.orEmpty()
            // done defaults to false; the sort below places undated exams last, e.g. dates 07-01,
            // none, 06-20 become 06-20, 07-01, then the undated one.
            parsed += Exam(
                course = course,
                term = term,
                time = time,
                date = date,
                location = o.str("location"),
                seat = o.str("seat"),
                teacher = o.str("teacher"),
                done = o.bool("done"),
            )
        }
        // 按 课程+时间 去重，保留首次出现的一条
        val deduped = parsed.distinctBy { "${it.course}|${it.time}" }
        // 按考试日期升序，无日期的排末位
        return deduped.sortedBy { it.date.ifBlank { "9999-99-99" } }
    }

    private suspend fun applyScrapedGrades(items: List<Grade>) {
        // Saved before state is replaced wholesale; grades missing from the new scrape disappear.
        withContext(Dispatchers.IO) { gradeStore?.save(items) }
        _state.update { it.copy(grades = items) }
        showToast("成绩已同步 · ${items.size} 门课", "check")
    }

    private suspend fun applyScrapedExams(items: List<Exam>) {
        withContext(Dispatchers.IO) { examStore?.save(items) }
        _state.update { it.copy(exams = items) }
        // Exam events are rebuilt from the same list just stored.
        regenerateExamEvents(items)
        showToast("考试安排已同步 · ${items.size} 场", "check")
    }

    /**
     * 把考试写入 events 表：
     *   1. 删上一次刷新产生的所有 id 以 `exam-self-` 开头的事件
     *   2. 给每场考试生成一条 `kind=exam, id="exam-self-<hash(course|date|time)>"`
     *      的 EventItem，带开考/结束时间点、地点/座位与监考老师
     */
    private suspend fun regenerateExamEvents(items: List<Exam>) {
        val now = LocalDateTime.now()
        val fmt = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        // Exams whose date does not parse as yyyy-MM-dd produce no event.
        val events = items.mapNotNull { exam ->
            val d = runCatching { java.time.LocalDate.parse(exam.date) }.getOrNull() ?: return@mapNotNull null
            // time 字段形如 "8:30-10:30"，拆成起止两个钟点
            val ts = Regex("(\\d{1,2}:\\d{2})").findAll(exam.time).map { it.value }.toList()
            // Without times the exam runs from 08:00 for two hours; "14:00-16:00" gives 14:00 to
            // 16:00, and "14:00" alone ends at 16:00.
            val startH = ts.getOrNull(0)?.let { runCatching { java.time.LocalTime.parse(it) }.getOrNull() } ?: java.time.LocalTime.of(8, 0)
            val endH = ts.getOrNull(1)?.let { runCatching { java.time.LocalTime.parse(it) }.getOrNull() } ?: startH.plusHours(2)
            val startDt = d.atTime(startH)
            val endDt = d.atTime(endH)
            // Place joins location and "座位" plus seat, skipping blank parts.
            val place = listOf(exam.location, exam.seat.takeIf { it.isNotBlank() }?.let { "座位$it" })
                .filterNotNull()
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            // The id is "exam-self-" plus the hex of the unsigned hash of course, date and time,
            // so the same exam gets the same id on every refresh.
            com.fenranix.app.data.model.EventItem(
                id = "exam-self-" + (exam.course + "|" + exam.date + "|" + exam.time).hashCode().toUInt().toString(16),
                eventType = "exam",
                title = exam.course,
                channel = "{}",
                capturedAt = System.currentTimeMillis(),
                timeline = listOf(
                    TimelinePoint("开考", startDt.format(fmt)),
                    TimelinePoint("结束", endDt.format(fmt)),
                ),
                location = place,
                teacher = exam.teacher,
                active = endDt.isAfter(now),
                original = """{"source":"exam-self"}""",
            )
        }
        // Delete and upsert run in one IO block, so exams dropped from the latest scrape lose
        // their events.
        withContext(Dispatchers.IO) {
            // 只清扫自己写过的事件（id 以 exam-self- 开头）
            localStore.deleteEventsByPrefix("exam-self-")
            localStore.upsertClassEvents(events)
        }
    }

    /** 在 viewModelScope 中重新加载事件。 */
    fun refreshEvents() {
        // Launches reloadEventsNow for callers that cannot suspend.
        viewModelScope.launch { reloadEventsNow() }
    }



    fun refreshNotices() {
        val config = _state.value.serverConfig
        if (!config.enabled) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Notices are server events whose id starts with "notice-"; they go only to the
                // local cache and state is not updated here.
                val notices = api.events(config.baseUrl, currentUserId.value)
                    .filter { it.eventId.startsWith("notice-") }
                localStore.cacheServerNotices(notices)
            }
        }
    }

    fun refreshLibrary(schoolId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val config = _state.value.serverConfig
            // A fetched library is cached; if the fetch fails the cached copy is used instead.
            val library = if (config.enabled) {
                runCatching { api.library(config.baseUrl, schoolId).toModel() }.getOrNull()
                    ?.also { runCatching { localStore.cacheLibrary(it) } }
                    ?: localStore.library(schoolId)
            } else {
                localStore.library(schoolId)
            }
            if (library != null) {
                // This school's entry is removed and the new one appended, so state holds one
                // library per school.
                _state.update { current ->
                    current.copy(
                        data = current.data.copy(
                            library = current.data.library.filterNot { it.schoolId == schoolId } + library
                        )
                    )
                }
            }
        }
    }

    fun refreshCampusMap(schoolId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val config = _state.value.serverConfig
            // A fetched map is cached; if the fetch fails the cached copy is used instead.
            val map = if (config.enabled) {
                runCatching { api.campusMap(config.baseUrl, schoolId).toModel() }.getOrNull()
                    ?.also { runCatching { localStore.cacheCampusMap(it) } }
                    ?: localStore.campusMap(schoolId)
            } else {
                localStore.campusMap(schoolId)
            }
            if (map != null) {
                // Like the library, one map per school is kept by replacing this school's entry.
                _state.update { current ->
                    current.copy(
                        data = current.data.copy(
                            campusMap = current.data.campusMap.filterNot { it.schoolId == schoolId } + map
                        )
                    )
                }
            }
        }
    }



    fun updateCampusMap(schoolId: String, points: List<MapPoint>) {
        // A school without a map gets a new one; updatedAt stamps the edit.
        val current = _state.value.data.campusMap.firstOrNull { it.schoolId == schoolId } ?: CampusMap(schoolId = schoolId)
        val next = current.copy(points = points, updatedAt = System.currentTimeMillis())
        _state.update { it.copy(data = it.data.copy(campusMap = it.data.campusMap.filterNot { item -> item.schoolId == schoolId } + next)) }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localStore.cacheCampusMap(next) }
            val cfg = _state.value.serverConfig
            // Offline edits stay local and show no toast.
            if (!cfg.enabled) return@launch
            val saved = runCatching { api.putCampusMap(cfg.baseUrl, next.toDto()) }
            showToast(if (saved.isSuccess) "已保存到服务器" else "仅本地保存（服务器未连接）", if (saved.isSuccess) "check" else "globe")
        }
    }

    fun refreshSchoolCampusConfig(schoolId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val cfg = _state.value.serverConfig
            // Server copy first, then the locally cached JSON, then the built-in config.
            val dto = if (cfg.enabled) {
                runCatching { api.campusConfig(cfg.baseUrl, schoolId) }
                    .getOrNull()
                    ?.takeIf { it.casEntryUrl.isNotBlank() || it.targets.isNotEmpty() }
                    ?.also { dto ->
                        runCatching {
                            localStore.cacheCampusConfig(
                                schoolId,
                                Json.encodeToString(SchoolCampusConfigDto.serializer(), dto),
                            )
                        }
                    }
            } else {
                null
            } ?: runCatching {
                localStore.campusConfigJson(schoolId)?.let {
                    Json.decodeFromString(SchoolCampusConfigDto.serializer(), it)
                }
            }.getOrNull()
            // With no server, cached or built-in config nothing changes; otherwise the config is
            // passed to install and replaces this school's entry in state.
            val config = dto?.toModel() ?: SchoolCampusConfigs.bySchool(schoolId) ?: return@launch
            SchoolCampusConfigs.install(config)
            _state.update {
                it.copy(data = it.data.copy(campusConfigs = it.data.campusConfigs.filterNot { item -> item.schoolId == schoolId } + config))
            }
        }
    }

    fun updateSchoolCampusConfig(config: SchoolCampusConfig) {
        // Installed and put into state at once; CampusConfigSaver handles persisting on IO.
        SchoolCampusConfigs.install(config)
        _state.update {
            it.copy(data = it.data.copy(campusConfigs = it.data.campusConfigs.filterNot { item -> item.schoolId == config.schoolId } + config))
        }
        viewModelScope.launch(Dispatchers.IO) {
            CampusConfigSaver(config, this@AppViewModel)()
        }
    }

    fun updateNoticeSources(list: List<NoticeSource>) {
        // Passes no cacheLocal, so the sources only go to state and the server.
        mutateData(
            apply = { it.copy(noticeSources = list) },
            push = { baseUrl -> api.putNoticeSources(baseUrl, list.map { it.toDto() }) },
        )
    }

    fun refreshAdminConfig() {
        val config = _state.value.serverConfig
        if (!config.enabled) return
        viewModelScope.launch(Dispatchers.IO) {
            // Errors are reported on Main through ReportAdminConfigError.
            runCatching { api.adminConfig(config.baseUrl) }
                .onSuccess { remote -> _state.update { it.copy(adminConfig = remote) } }
                .onFailure { withContext(Dispatchers.Main) { ReportAdminConfigError(this@AppViewModel, it)() } }
        }
    }

    fun updateAdminConfig(updates: Map<String, String>) {
        val config = _state.value.serverConfig
        if (!config.enabled) {
            showToast("请先连接服务器", "globe")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // State takes the full config the server returns rather than merging the updates
            // locally.
            runCatching { api.putAdminConfig(config.baseUrl, updates) }
                .onSuccess { remote ->
                    _state.update { it.copy(adminConfig = remote) }
                    withContext(Dispatchers.Main) { AdminConfigSavedToast(this@AppViewModel)() }
                }
                .onFailure { withContext(Dispatchers.Main) { ReportAdminConfigError(this@AppViewModel, it)() } }
        }
    }

    fun launchNavigation(context: android.content.Context, point: com.fenranix.app.data.model.MapPoint, app: String) {
        val name = Uri.encode(point.name)
        // The app URIs list latitude first while the web URL below lists longitude first; name and
        // address are URI-encoded.
        val native = when (app) {
            "tencent" -> "qqmap://map/marker?marker=coord:${point.lat},${point.lng};title:$name;addr:${Uri.encode(point.address)}&referer=Fenranix"
            "baidu" -> "baidumap://map/marker?location=${point.lat},${point.lng}&title=$name&coord_type=gcj02&src=Fenranix"
            else -> "androidamap://viewMap?sourceApplication=Fenranix&poiname=$name&lat=${point.lat}&lon=${point.lng}&dev=0"
        }
        val web = "https://uri.amap.com/marker?position=${point.lng},${point.lat}&name=$name&src=Fenranix&coordinate=gaode&callnative=1"
        // Falls back to the web map when the map app can't be opened
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
            context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(native)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure {
            runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(web)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    fun recordFocusSession(kind: String, durationSec: Int) {
        // Non-positive durations are ignored; the session is stamped with the current time.
        if (durationSec <= 0) return
        focusStore.record(FocusSession(System.currentTimeMillis(), durationSec, kind))
    }

    fun focusStats(): FocusStats = focusStore.stats()

    fun addTimerPreset(sec: Int) {
        // Non-positive seconds are ignored; the store returns the new list, which replaces state.
        if (sec <= 0) return
        viewModelScope.launch(Dispatchers.IO) {
            val presets = focusPrefsStore.add(sec)
            _state.update { it.copy(timerPresets = presets) }
        }
    }

    fun removeTimerPreset(sec: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            // The store returns the remaining list, which replaces state.
            val presets = focusPrefsStore.remove(sec)
            _state.update { it.copy(timerPresets = presets) }
        }
    }

    private fun updateReminderPrefs(transform: (ReminderPrefs) -> ReminderPrefs) {
        // Computed from state outside update, applied in memory, then saved on IO.
        val next = transform(_state.value.reminderPrefs)
        _state.update { it.copy(reminderPrefs = next) }
        viewModelScope.launch(Dispatchers.IO) { reminderPrefsStore.save(next) }
    }

    fun setReminderMode(source: String, modeId: String) =
        updateReminderPrefs { it.withConfig(source) { c -> c.copy(mode = modeId) } }

    fun setReminderSound(source: String, uri: String) =
        updateReminderPrefs { it.withConfig(source) { c -> c.copy(soundUri = uri) } }

    /**
     * Clamped to 1..120 minutes, e.g. 0 gives 1 and 180 gives 120.
     */
    fun setReminderSnooze(minutes: Int) =
        updateReminderPrefs { it.copy(snoozeMinutes = minutes.coerceIn(1, 120)) }

    /**
     * key defaults to the source; mode and sound come from that source's config and snooze from
     * the shared prefs.
     */
    fun fireReminder(context: android.content.Context, source: String, title: String, text: String, key: String = source) {
        val prefs = _state.value.reminderPrefs
        val config = prefs.configOf(source)
        Reminder.fire(
            context,
            ReminderPayload(
                key = key,
                title = title,
                text = text,
                mode = config.reminderMode,
                soundUri = config.soundUri,
                snoozeMinutes = prefs.snoozeMinutes,
                source = source,
            ),
        )
    }

    // ── 点「打开地图」直接跳转外部地图应用，不做应用内地点页。
    // 先用系统 geo 意图，失败则用浏览器打开高德网页搜索；都不可用 → Toast 友好提示，绝不崩。
    fun launchPlaceNavigation(context: android.content.Context, query: String) {
        if (query.isBlank()) {
            showToast("该事件没有地点", "map"); return
        }
        val enc = android.net.Uri.encode(query)
        // 优先：系统的 geo 意图（交给用户默认地图，高德/系统地图自选）。
        val ok = runCatching {
            val i = android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("geo:0,0?q=$enc")
            )
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        }.isSuccess
        if (!ok) {
            // 兜底：浏览器打开高德网页搜索。
            val openedWeb = runCatching {
                val i = android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://uri.amap.com/search?keyword=$enc&src=Fenranix")
                )
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            }.isSuccess
            // A toast appears only when both intents failed.
            if (!openedWeb) showToast("没有可用的地图应用", "map")
        }
    }

    // ── 设置事件提醒。默认在事件开始前 15 分钟提醒（最早 3 秒后）；
    // 没有时间的事件 1 小时后提醒。snooze>0 改为 N 分钟后再提醒。
    /** 事件的代表时间：时间线上第一个能解析的时间点。 */
    private fun EventItem.eventRepTime(): LocalDateTime? =
        timeline.firstNotNullOfOrNull { parseEventTime(it.time) }
            ?.let { LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(it), ZoneId.systemDefault()) }

    fun remindEvent(context: Context, eventId: String, snoozeMinutes: Int = 0) {
        val s = _state.value
        val ev = s.data.events.firstOrNull { it.id == eventId } ?: return
        val now = System.currentTimeMillis()
        val repAt = ev.eventRepTime()
        // Snooze fires after that many minutes; an event time fires 15 minutes before it but no
        // sooner than 3 s from now; no time fires in one hour. An event 10 minutes away fires in 3
        // s.
        val fireAt = if (snoozeMinutes > 0) {
            now + snoozeMinutes * 60_000L
        } else if (repAt != null) {
            val millis = repAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - 15 * 60_000L
            millis.coerceAtLeast(now + 3_000L)
        } else {
            now + 60 * 60_000L
        }
        // The time text is like "3月5日 09:05"; without a time it is empty and left out of the
        // content.
        val whenText = repAt?.let {
            String.format("%d月%d日 %02d:%02d", it.monthValue, it.dayOfMonth, it.hour, it.minute)
        } ?: ""
        val typeLabel = eventTypeLabel(ev.eventType)
        val content = buildString {
            append(typeLabel)
            if (whenText.isNotBlank()) append(" · $whenText")
            if (ev.location.isNotBlank()) append(" · ${ev.location}")
        }
        // Uses the event source's reminder mode and sound.
        val prefs = s.reminderPrefs.event
        val payload = com.fenranix.app.data.reminder.ReminderPayload(
            key = ev.id,
            title = ev.title,
            text = content,
            mode = prefs.reminderMode,
            soundUri = prefs.soundUri,
            snoozeMinutes = s.reminderPrefs.snoozeMinutes,
            source = "event"
        )
        com.fenranix.app.data.reminder.ReminderScheduler.scheduleAt(context, payload, fireAt)
        // Both texts end with the part added below, e.g. "已设置提醒（约 105 分钟后）".
        val text = if (snoozeMinutes > 0) "已稍后提醒（${snoozeMinutes}" else "已设置提醒（约 ${((fireAt - now) / 60_000).coerceAtLeast(0L)}"
        showToast("$text 分钟后）", "bell")
    }

    /**
     * Returns only direct children of parentId.
     */
    fun filesInFolder(parentId: String): List<FileItem> =
        _state.value.data.files.filter { it.parentId == parentId }

    // ─────────────────────── 云端文件下载（按需，离线） ───────────────────────
    fun isFileDownloaded(fileId: String): Boolean = cloudFileStore.isReady(fileId)

    /** 下载到手机后的本地文件（未下载为 null）。用于预览。 */
    fun downloadedFile(fileId: String): java.io.File? = cloudFileStore.existing(fileId)

    /** FileItem.url 可能是相对路径；拼上服务器 baseUrl 成为可下载 URL；
     *  未连接/无地址返回 null（不可下载）。 */
    private fun fullDownloadUrl(url: String): String? {
        if (url.isBlank()) return null
        // Absolute URLs pass through even offline; relative ones need an enabled server.
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) return null
        // A trailing slash on the base is dropped before the path is appended, e.g. base "B/" and
        // "/f" give "B/f".
        return cfg.baseUrl.trimEnd('/') + url
    }

    fun downloadFile(fileId: String) {
        val file = _state.value.data.files.firstOrNull { it.id == fileId } ?: return
        // Folders cannot be downloaded.
        if (file.kind == FileKind.FOLDER) return
        // A file complete on disk is marked DONE without a network call.
        if (cloudFileStore.isReady(fileId)) { setDownload(fileId, FileDownload(DownloadStatus.DONE)); return }
        val full = fullDownloadUrl(file.url) ?: run {
            setDownload(fileId, FileDownload(DownloadStatus.ERROR, message = "无下载地址或未连接服务器"))
            showToast("无下载地址或未连接服务器", "globe"); return
        }
        // A second tap while DOWNLOADING is ignored.
        if (_state.value.fileDownloads[fileId]?.status == DownloadStatus.DOWNLOADING) return
        // The initial progress shows the size of any partial file.
        setDownload(fileId, FileDownload(DownloadStatus.DOWNLOADING, cloudFileStore.partialBytes(fileId), file.sizeBytes))
        // The keep-alive is held for the whole download and released in finally, also on
        // cancellation.
        beginKeepAlive()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                runCatching {
                    // A non-positive total from the server falls back to the listed file size.
                    cloudFileStore.download(full, fileId, file.name) { done, total ->
                        setDownload(fileId, FileDownload(DownloadStatus.DOWNLOADING, done, if (total > 0) total else file.sizeBytes))
                    }
                }.onSuccess { setDownload(fileId, FileDownload(DownloadStatus.DONE)); showToast("已下载 · ${file.name}", "check") }
                 .onFailure { e ->
                     setDownload(fileId, FileDownload(DownloadStatus.ERROR, message = e.message ?: "下载失败"))
                     showToast("下载失败：${e.message ?: "未知错误"}", "globe")
                 }
            } finally { endKeepAlive() }
        }
    }

    fun deleteDownloadedFile(fileId: String) {
        cloudFileStore.delete(fileId)
        // Resets the status to IDLE after deleting the cached copy.
        setDownload(fileId, FileDownload(DownloadStatus.IDLE))
        showToast("已删除本地缓存", "trash")
    }

    private fun setDownload(fileId: String, d: FileDownload) {
        // update retries on contention, so progress writes for different files from IO do not
        // overwrite each other.
        _state.update { it.copy(fileDownloads = it.fileDownloads + (fileId to d)) }
    }

    /** 用 FileProvider → 系统 ACTION_VIEW 交给其他应用打开（pdf/docx/jpg 等）。
     *  需先下载到本地；未下载 Toast 提示。 */
    fun openFileExternally(context: android.content.Context, fileId: String) {
        val file = _state.value.data.files.firstOrNull { it.id == fileId }
        val local = cloudFileStore.existing(fileId)
        // A file must be downloaded first.
        if (local == null || !local.exists()) { showToast("请先下载该文件", "globe"); return }
        runCatching {
            // The authority is the package name plus ".fileprovider", which must match a
            // FileProvider declared for the app.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context, context.packageName + ".fileprovider", local
            )
            val mime = file?.mime.takeIf { !it.isNullOrBlank() } ?: (context.contentResolver.getType(uri) ?: "*/*")
            val view = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(android.content.Intent.createChooser(view, "用其他应用打开")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { showToast("没有可打开此类型的应用", "globe") }
    }

    // 附件用后端 href 下载 + 外部打开，与 FileItem 共用 CloudFileStore。
    /** 从附件 href 推出稳定 blob id（匹配 /files/{id}/download）；其它 href 用哈希兜底。 */
    fun blobIdFor(url: String): String {
        // Backend download URLs map to their file id, so attachments and drive files share cache
        // entries, e.g. ".../files/abc/download" gives "abc".
        Regex("""/files/([^/]+)/download""").find(url)?.let { return it.groupValues[1] }
        // Other URLs use the unsigned 32-bit hash in hex with a "blob-" prefix.
        return "blob-" + (url.hashCode().toLong() and 0xffffffffL).toString(16)
    }

    /**
     * A blank URL is never ready.
     */
    fun isBlobReady(url: String): Boolean = url.isNotBlank() && cloudFileStore.isReady(blobIdFor(url))

    /** 下载到本地后的附件文件（未下载为 null）。供预览/播放用。 */
    fun blobFile(url: String): File? = cloudFileStore.existing(blobIdFor(url))

    fun openBlobExternally(context: android.content.Context, url: String, name: String, mime: String) {
        val local = cloudFileStore.existing(blobIdFor(url))
        if (local == null || !local.exists()) { showToast("请先下载该附件", "globe"); return }
        runCatching {
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context, context.packageName + ".fileprovider", local
            )
            val m = mime.ifBlank { context.contentResolver.getType(uri) ?: "*/*" }
            val view = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(uri, m)
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(android.content.Intent.createChooser(view, "用其他应用打开")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { showToast("没有可打开此类型的应用", "globe") }
    }

    fun downloadBlob(url: String, name: String = "") {
        if (url.isBlank()) return
        // Same flow as downloadFile, keyed by blob id, without toasts.
        val blobId = blobIdFor(url)
        if (cloudFileStore.isReady(blobId)) {
            setDownload(blobId, FileDownload(DownloadStatus.DONE))
            return
        }
        val full = fullDownloadUrl(url)
        if (full == null) {
            // Offline a relative URL only sets an ERROR status, without a toast.
            setDownload(blobId, FileDownload(DownloadStatus.ERROR, message = "未连接服务器"))
            return
        }
        // 重复点击：已在下载中则忽略
        if (_state.value.fileDownloads[blobId]?.status == DownloadStatus.DOWNLOADING) return
        setDownload(
            blobId,
            FileDownload(
                DownloadStatus.DOWNLOADING,
                doneBytes = cloudFileStore.partialBytes(blobId),
            ),
        )
        // Without a name the file is called "blob_" plus the blob id.
        val fname = name.ifBlank { "blob_$blobId" }
        // 后台下载保活；完成 / 失败后在 finally 释放保活。
        beginKeepAlive()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                runCatching {
                    // Progress here uses the total exactly as reported, with no listed size to
                    // fall back on.
                    cloudFileStore.download(full, blobId, fname) { done, total ->
                        setDownload(
                            blobId,
                            FileDownload(DownloadStatus.DOWNLOADING, done, total),
                        )
                    }
                }.onSuccess {
                    setDownload(blobId, FileDownload(DownloadStatus.DONE))
                }.onFailure { e ->
                    setDownload(blobId, FileDownload(DownloadStatus.ERROR, message = e.message ?: "下载失败"))
                }
            } finally {
                endKeepAlive()
            }
        }
    }

    // ── 图片上传 ──
    /**
     * 将图片转为 PNG 上传到服务器，成功后在主线程回调其 url。
     * 未连接服务器 / 上传失败时仅提示，不回调。
     */
    fun uploadImage(uri: Uri, onDone: (String) -> Unit) {
        val cfg = _state.value.serverConfig
        // Refused with a toast while offline; onDone is not called then.
        if (!cfg.enabled) { showToast("请先连接服务器后再上传图片", "globe"); return }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // A null decode result becomes an error, shown by uploadImageFailed.
                val png = decodeImageToPng(getApplication(), uri)
                    ?: error("图片解码失败")
                api.uploadBlob(cfg.baseUrl, png, "png", "image/png")
            }.onSuccess { dto ->
                withContext(Dispatchers.Main) { uploadImageDone(onDone, dto) }
            }.onFailure { e ->
                withContext(Dispatchers.Main) { uploadImageFailed(e) }
            }
        }
    }

    // ── 通用附件上传 ──
    /**
     * 上传任意附件（不改格式/不压缩），成功后在主线程回调可引用的 [Attachment]。
     * 未连接服务器 / 上传失败时仅提示，不回调。
     */
    fun uploadAttachment(uri: Uri, onDone: (Attachment) -> Unit) {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) { showToast("请先连接服务器后再添加附件", "globe"); return }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val app = getApplication<Application>()
                // Unreadable content becomes an error shown as a toast.
                val bytes = readUriBytes(app, uri) ?: error("读取文件失败")
                val name = uriDisplayName(app, uri)
                val mime = app.contentResolver.getType(uri) ?: "application/octet-stream"
                // The extension is taken after the last dot of the display name, "bin" when it has
                // no dot.
                val ext = name.substringAfterLast('.', "bin")
                val blob = api.uploadBlob(cfg.baseUrl, bytes, ext, mime)
                // The attachment refers to the uploaded blob's URL.
                Attachment(name = name, url = blob.url, mime = mime, sizeBytes = bytes.size.toLong())
            }.onSuccess { att ->
                withContext(Dispatchers.Main) { AttachmentUploadedCallback(onDone, att)() }
            }.onFailure { e ->
                withContext(Dispatchers.Main) { AttachmentUploadFailedToast(this@AppViewModel, e)() }
            }
        }
    }

    fun saveAttachmentToDrive(att: Attachment, parentId: String = "") {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) {
            showToast("请先连接服务器", "globe")
            return
        }
        if (att.url.isBlank()) {
            showToast("该附件无可转存地址", "globe")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Registers the already uploaded blob as a drive file without uploading again,
                // then reloads the full file list and caches it.
                api.saveFileRef(
                    cfg.baseUrl,
                    SaveRefRequest(
                        blobUrl = att.url,
                        name = att.name,
                        kind = guessFileKind(att.name, att.mime),
                        mime = att.mime,
                        sizeBytes = att.sizeBytes,
                        parentId = parentId
                    )
                )
                val files = api.files(cfg.baseUrl).map { it.toModel() }
                localStore.cacheFiles(files)
                files
            }.onSuccess { files ->
                withContext(Dispatchers.Main) { moveAttachmentToDrive(files) }
            }.onFailure { e ->
                withContext(Dispatchers.Main) { showSaveAttachmentFailure(e) }
            }
        }
    }

    /** 云盘同步失败的提示。 */
    private fun showFailure(t: Throwable) = showToast("同步失败：${t.message ?: ""}", "globe")

    internal fun applyFiles(files: List<FileItem>) {
        // Replaces the whole file list in state and caches it; used both for local edits and
        // server reloads.
        _state.update { it.copy(data = it.data.copy(files = files)) }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localStore.cacheFiles(files) }
        }
    }

    // Collects the ids of root and all of its descendants, walking the tree level by level.
    private fun subtreeIds(root: String, all: List<FileItem>): Set<String> {
        val out = mutableSetOf(root)
        var frontier = listOf(root)
        while (frontier.isNotEmpty()) {
            // The id !in out check keeps a cycle from looping; e.g. root A with child B and
            // grandchild C gives {A, B, C}.
            val childIds = all.filter { it.parentId in frontier && it.id !in out }.map { it.id }
            out.addAll(childIds)
            frontier = childIds
        }
        return out
    }

    fun uploadFileToDrive(uri: Uri, parentId: String = "") {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) {
            showToast("请先连接服务器后再上传文件", "globe")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val ctx = getApplication<Application>()
                val name = uriDisplayName(ctx, uri)
                val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
                // The extension falls back to "bin" when the name has no extension.
                val ext = name.substringAfterLast('.', "").ifBlank { "bin" }
                val bytes = readUriBytes(ctx, uri) ?: error("读取文件失败")
                val dto = api.uploadBlob(cfg.baseUrl, bytes, ext, mime)
                api.saveFileRef(
                    cfg.baseUrl,
                    SaveRefRequest(
                        blobUrl = dto.url,
                        name = name,
                        kind = guessFileKind(name, mime),
                        mime = mime,
                        sizeBytes = bytes.size.toLong(),
                        parentId = parentId
                    )
                )
                // The refreshed full list is what uploadFileToDriveDone receives.
                api.files(cfg.baseUrl).map { it.toModel() }
            }.onSuccess { files ->
                withContext(Dispatchers.Main) { uploadFileToDriveDone(files) }
            }.onFailure { e ->
                withContext(Dispatchers.Main) { uploadFileToDriveFailed(e) }
            }
        }
    }

    /** 创建云盘文件夹：在线走 api，离线仅本地 UI 态。 */
    fun createDriveFolder(name: String, parentId: String) {
        // A blank name toasts and returns from createDriveFolder itself, through the non-local
        // return inside ifBlank.
        val n = name.trim().ifBlank { run { showToast("请输入文件夹名称","folder"); return } }
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) {
            // Offline folders get a local "fld-" id and exist only in state and the local cache.
            applyFiles(_state.value.data.files + FileItem(
                "fld-${java.util.UUID.randomUUID()}",
                FileKind.FOLDER, n, "文件夹", parseHex("#5B5BF0"), parentId
            ))
            showToast("已新建文件夹（离线）","folder"); return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                api.createFolder(cfg.baseUrl, FolderRequest(n, parentId))
                api.files(cfg.baseUrl).map { it.toModel() }
            }
                .onSuccess { files -> withContext(Dispatchers.Main) { applyFiles(files) } }
                .onFailure { t -> withContext(Dispatchers.Main) { showFailure(t) } }
        }
    }

    /** 重命名：本地即时生效，在线回写 api。 */
    fun renameDriveFile(id: String, name: String) {
        // A blank name is ignored; the rename applies locally first and the success toast shows
        // before the server answers.
        val n = name.trim().ifBlank { return }
        applyFiles(_state.value.data.files.map { if (it.id == id) it.copy(name = n) else it })
        val cfg = _state.value.serverConfig
        if (cfg.enabled) viewModelScope.launch(Dispatchers.IO) {
            try { api.updateCloudFile(cfg.baseUrl, FileUpdateRequest(id, name = n)) }
            catch (t: Throwable) { withContext(Dispatchers.Main) { RenameDriveFileError(this@AppViewModel, t)() } }
        }
        showToast("已重命名","edit")
    }

    /** 移动到某文件夹：防止移入自身或其后代造成环。 */
    fun moveDriveFile(id: String, parentId: String) {
        if (id == parentId) return
        val all = _state.value.data.files
        val banned = subtreeIds(id, all)
        // Moving a folder into its own subtree is refused, e.g. A into its grandchild C, since C
        // is in A's subtree.
        if (parentId in banned) { showToast("不能移动到自身或其子目录","globe"); return }
        applyFiles(all.map { if (it.id == id) it.copy(parentId = parentId) else it })
        val cfg = _state.value.serverConfig
        if (cfg.enabled) viewModelScope.launch(Dispatchers.IO) {
            try { api.updateCloudFile(cfg.baseUrl, FileUpdateRequest(id, parentId = parentId)) }
            catch (t: Throwable) { withContext(Dispatchers.Main) { reportMoveDriveFileFailure(t) } }
        }
        showToast("已移动","check")
    }

    /** 删除：递归删整子树（含其后代），并删除其本地存储。 */
    fun deleteDriveFile(id: String) {
        val all = _state.value.data.files
        // The whole subtree is removed locally and each cached download deleted; the server gets
        // one delete for the root id.
        val doomed = subtreeIds(id, all)
        applyFiles(all.filter { it.id !in doomed })
        for (doomedId in doomed) runCatching { cloudFileStore.delete(doomedId) }
        val cfg = _state.value.serverConfig
        if (cfg.enabled) viewModelScope.launch(Dispatchers.IO) {
            // The usage is asked for again once the server has answered the delete.
            try { api.deleteCloudFile(cfg.baseUrl, id); refreshStorageUsage() }
            catch (t: Throwable) { withContext(Dispatchers.Main) { showFailure(t) } }
        }
        showToast("已删除","trash")
    }


    // ── Storage usage ────────────────────────────────────────────────────────
    fun refreshStorageUsage() {
        val server = _state.value.serverConfig
        if (!server.enabled) return
        viewModelScope.launch(Dispatchers.IO) {
            // Failures are ignored and the earlier usage stays.
            runCatching { api.storageUsage(server.baseUrl) }
                .onSuccess { usage -> _state.update { it.copy(storageUsage = usage) } }
        }
    }

    // ── Shares ───────────────────────────────────────────────────────────────
    fun refreshShares() {
        val server = _state.value.serverConfig
        if (!server.enabled) return
        viewModelScope.launch(Dispatchers.IO) {
            // Failures are ignored and the earlier list stays.
            runCatching { api.listShares(server.baseUrl) }
                .onSuccess { list -> _state.update { it.copy(myShares = list) } }
        }
    }

    fun shareFile(id: String, code: String = "", expiresInDays: Int = 0, onLink: (ShareDto) -> Unit = {}) {
        val server = _state.value.serverConfig
        if (!server.enabled) {
            showToast("请先连接服务器后再分享", "globe")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The code is trimmed; on success the link is handled on Main, then the share list is
            // refreshed.
            runCatching { api.shareFile(server.baseUrl, ShareRequest(id, code.trim(), expiresInDays)) }
                .onSuccess { dto ->
                    withContext(Dispatchers.Main) {
                        copyShareLink(dto, onLink)
                    }
                    refreshShares()
                }
                .onFailure { err ->
                    withContext(Dispatchers.Main) { showShareFailure(err) }
                }
        }
    }

    fun revokeShare(id: String) {
        val server = _state.value.serverConfig
        if (!server.enabled) return
        viewModelScope.launch(Dispatchers.IO) {
            // The share list is refreshed before the success message.
            runCatching { api.revokeShare(server.baseUrl, id) }
                .onSuccess {
                    refreshShares()
                    withContext(Dispatchers.Main) { revokeShareSuccess(this@AppViewModel) }
                }
                .onFailure { err ->
                    withContext(Dispatchers.Main) { revokeShareFailure(this@AppViewModel, err) }
                }
        }
    }

    fun shareLinkExternally(link: String, code: String = "") {
        var content = link
        // The code goes on its own line after the link.
        if (code.isNotBlank()) content += "\n提取码：$code"
        runCatching {
            // Started from the application context, so NEW_TASK is set on both the intent and the
            // chooser.
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, content)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            getApplication<Application>().startActivity(
                Intent.createChooser(intent, "分享文件链接").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure {
            // No activity could handle the share: fall back to the clipboard
            copyToClipboard("分享链接", content)
            showToast("已复制链接", "check")
        }
    }

    internal fun copyToClipboard(label: String, text: String) {
        runCatching {
            // Any failure to reach the clipboard is ignored.
            val cm = getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(label, text))
        }
    }

    // ── Deep link ────────────────────────────────────────────────────────────
    fun handleDeepLink(uri: Uri?) {
        // Only fenranix links with host folder, file, empty or absent are accepted.
        if (uri == null || uri.scheme != "fenranix") return
        val host = uri.host?.lowercase()
        if (host != null && host !in listOf("folder", "", "file")) return
        // The token is the t query parameter, else the last path segment: host file with t=abc
        // gives abc, host folder with path /xyz gives xyz.
        var token = uri.getQueryParameter("t") ?: ""
        if (token.isBlank()) token = uri.lastPathSegment ?: ""
        if (token.isBlank()) {
            showToast("分享链接无效", "globe")
            return
        }
        // Inside the app the transfer page opens now; otherwise the token waits for
        // consumePendingDeepLink.
        if (_state.value.authStage == AuthStage.APP) {
            pushSub("file-share-transfer", "保存到我的云盘", token)
        } else {
            // Not signed in yet: keep the link until the app is reachable
            _state.update { it.copy(pendingShareToken = token) }
        }
    }

    private fun consumePendingDeepLink() {
        val token = _state.value.pendingShareToken ?: return
        // Cleared before pushing, so a second call finds nothing.
        _state.update { it.copy(pendingShareToken = null) }
        pushSub("file-share-transfer", "保存到我的云盘", token)
    }

    fun resolveShare(token: String, code: String = "", onResult: (ShareResolveDto?, String) -> Unit) {
        val server = _state.value.serverConfig
        if (!server.enabled) {
            onResult(null, "请先连接服务器")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                api.resolveShare(server.baseUrl, token, code.trim())
            }.onSuccess { share ->
                withContext(Dispatchers.Main) {
                    // A null share, a denied share with its reason mapped to a message, or an
                    // allowed share with an empty message.
                    if (share == null) {
                        onResult(null, "分享无效或已删除")
                    } else if (!share.access.allowed) {
                        onResult(share, when (share.access.reason) {
                            "expired" -> "分享已过期"
                            "canceled" -> "发起人已取消分享"
                            "file_deleted" -> "分享文件已被删除"
                            else -> "分享不可访问"
                        })
                    } else {
                        onResult(share, "")
                    }
                }
            }.onFailure { error ->
                val message = error.message ?: ""
                // The error text is matched on substrings; the 403 checks come first, then 410,
                // then 404.
                val text = when {
                    message.contains("提取码") || message.contains("403") || message.contains("Forbidden") -> "提取码错误或需要提取码"
                    message.contains("410") || message.contains("Gone") -> "分享已过期或被取消"
                    message.contains("404") || message.contains("Not Found") -> "分享无效或已删除"
                    else -> "无法打开分享：$message"
                }
                withContext(Dispatchers.Main) {
                    onResult(null, text)
                }
            }
        }
    }

    fun transferShare(token: String, code: String = "", parentId: String = "", onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        val server = _state.value.serverConfig
        if (!server.enabled) {
            onResult(false, "请先连接服务器")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // The transferred files come back as models.
                api.transferShare(server.baseUrl, TransferRequest(token, code.trim(), parentId)).map { it.toModel() }
            }.onSuccess { files ->
                withContext(Dispatchers.Main) {
                    // Incoming files replace any existing entry with the same id or the same non-blank url
                    // (folders have no url), then are appended at the end. For example, old [a, b] plus
                    // incoming [b2] sharing b's id gives [a, b2].
                    val imported = _state.value.data.files.filterNot { old -> files.any { it.id == old.id || (it.url.isNotBlank() && it.url == old.url) } } + files
                    TransferShareSuccess(this@AppViewModel, imported, onResult)()
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) { onResult(false, "保存失败：${error.message ?: "未知错误"}") }
            }
        }
    }

    fun insertCloudFileLink(id: String, onLink: (FileItem, String) -> Unit) {
        // Unknown ids return silently.
        val file = _state.value.data.files.firstOrNull { it.id == id } ?: return
        val server = _state.value.serverConfig
        if (!server.enabled) {
            showToast("请先连接服务器后再插入云盘文件", "globe")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Creates a share without code and with expiry argument 0, then hands its link
                // back with the file.
                api.shareFile(server.baseUrl, ShareRequest(id, "", 0))
            }.onSuccess { share ->
                withContext(Dispatchers.Main) {
                    onLink(file, share.link)
                }
            }.onFailure { error ->
                withContext(Dispatchers.Main) { showToast("生成链接失败：${error.message ?: "未知错误"}", "link") }
            }
        }
    }

    private fun computeActive(timeline: List<TimelinePoint>): Boolean {
        // Active while the latest parseable time is now or later, e.g. points at 09:00 and 11:00
        // are active at 10:00 and inactive at 12:00; with no parseable time it is active.
        val times = timeline.mapNotNull { parseEventTime(it.time) }
        val last = times.maxOrNull() ?: return true
        return last >= System.currentTimeMillis()
    }



    /** 改变账号服务状态（管理端）。连接服务器时写入云端。 */
    fun setUserStatus(id: String, status: String) {
        // State, local store and server are updated independently; the server result only decides
        // the toast.
        _state.update {
            it.copy(data = it.data.copy(
                adminUsers = it.data.adminUsers.map { u -> if (u.id == id) u.copy(status = status) else u }))
        }
        viewModelScope.launch { runCatching { localStore.setUserStatus(id, status) } }

        val cfg = _state.value.serverConfig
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


    private fun withController(action: (MediaController) -> Unit) {
        // Reuses the built controller; otherwise builds one and runs action on the main executor
        // once ready, dropping it if the build fails.
        val existing = mediaController
        if (existing != null) { action(existing); return }
        val app = getApplication<Application>()
        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        val future = MediaController.Builder(app, token).buildAsync()
        mediaControllerFuture = future
        future.addListener({
            val controller = runCatching { future.get() }.getOrNull() ?: return@addListener
            mediaController = controller
            // The listener is added to each controller when it is built.
            controller.addListener(playerListener)
            action(controller)
        }, ContextCompat.getMainExecutor(app))
    }

    /** 在线课程：仅更新"正在播放"状态 */
    fun openMedia(courseId: String) {
        if (courseId.isBlank()) return
        // Course playback is state only; favourite survives only when reopening the same course.
        _state.update { s ->
            val fav = s.nowPlaying.favorite && s.nowPlaying.kind == MediaKind.COURSE && s.nowPlaying.mediaId == courseId
            s.copy(nowPlaying = NowPlaying(kind = MediaKind.COURSE, mediaId = courseId, isPlaying = true, favorite = fav))
        }
    }

    /** 白噪音：通过 PlaybackService 播放 */
    fun playNoise(id: String) {
        // An unknown noise id is ignored; state shows it playing before the controller is ready.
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
        // Noise toggles the player and the listener updates state; courses flip the flag directly.
        if (np.kind == MediaKind.NOISE) {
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
                // Wraps both ways: with 5 items, index 4 +1 gives 0 and index 0 −1 gives 4; an
                // unknown current id goes to index 0.
                val idx = list.indexOfFirst { it.id == np.mediaId }.let { if (it < 0) 0 else (it + dir + list.size) % list.size }
                playNoise(list[idx].id)
            }
            MediaKind.COURSE -> _state.update { s ->
                val list = s.data.onlineCourses
                // With no online courses nothing changes; a new course starts without favourite.
                if (list.isEmpty()) s else {
                    val idx = list.indexOfFirst { it.id == s.nowPlaying.mediaId }
                        .let { if (it < 0) 0 else (it + dir + list.size) % list.size }
                    s.copy(nowPlaying = s.nowPlaying.copy(mediaId = list[idx].id, favorite = false))
                }
            }
            MediaKind.NONE -> Unit
        }
    }

    fun toggleMediaFavorite() {
        // Does nothing when no media is active.
        _state.update { s ->
            if (!s.nowPlaying.active) s else s.copy(
                nowPlaying = s.nowPlaying.copy(favorite = !s.nowPlaying.favorite))
        }
    }

    fun stopMedia() {
        // The player is stopped and cleared only for noise; state is reset for any kind.
        if (_state.value.nowPlaying.kind == MediaKind.NOISE) {
            withController { it.stop(); it.clearMediaItems() }
        }
        _state.update { it.copy(nowPlaying = NowPlaying()) }
    }

    /** AI 引擎切换，并保存所选引擎。 */
    fun setAiEngine(engine: AiEngine) {
        _state.update { it.copy(ai = it.ai.copy(engine = engine)) }
        viewModelScope.launch {
            // Stored as "cloud" or "local".
            aiConfigStore.setEngine(if (engine == AiEngine.CLOUD) "cloud" else "local")
        }
    }

    private val ctx = app.applicationContext

    // ── 模型下载 ────────────────────────────────────────────────────────────────
    fun setAiModelUrl(url: String) {
        // A new URL re-derives the file name and readiness and resets progress and message.
        val trimmed = url.trim()
        val fileName = fileNameFromUrl(trimmed)
        val ready = modelRepo.isReady(fileName)
        _state.update {
            it.copy(
                ai = it.ai.copy(
                    modelUrl = trimmed,
                    modelFileName = fileName,
                    modelStatus = if (ready) ModelStatus.READY else ModelStatus.ABSENT,
                    downloadedBytes = 0L,
                    downloadSpeed = 0L,
                    message = "",
                ),
            )
        }
        viewModelScope.launch { aiConfigStore.setModelUrl(trimmed) }
    }

    fun setAiToken(token: String) {
        // State keeps the token as typed while the stored copy is trimmed.
        _state.update { it.copy(ai = it.ai.copy(token = token)) }
        viewModelScope.launch { aiConfigStore.setToken(token.trim()) }
    }

    fun setCloudModel(id: String) {
        _state.update { it.copy(ai = it.ai.copy(cloudModel = id)) }
        viewModelScope.launch { aiConfigStore.setCloudModel(id) }
    }

    /** Reloads the model list and reapplies the current selection */
    internal fun refreshAiModels() {
        viewModelScope.launch {
            // The selected id is reapplied to the new list, which can switch engine and model
            // fields.
            val models = withContext(Dispatchers.IO) { LoadAiModels(this@AppViewModel)() }
            _state.update { st ->
                st.copy(ai = applyModelSelection(
                    st.ai.copy(models = models),
                    selectedId = st.ai.selectedModelId,
                ))
            }
        }
    }

    private fun applyModelSelection(ai: AiUiState, selectedId: String?): AiUiState {
        // Picks the selected chat model, else the first; with no chat models only the id is
        // stored.
        val selected = ai.chatModels.find { it.id == selectedId }
            ?: ai.chatModels.firstOrNull()
            ?: return ai.copy(selectedModelId = selectedId.orEmpty())
        // A local model switches to LOCAL and resets download fields, keeping the old size when
        // the model has none; a remote one switches to CLOUD.
        return if (selected.isLocal) {
            val fn = fileNameFromUrl(selected.url)
            ai.copy(
                engine = AiEngine.LOCAL,
                selectedModelId = selected.id,
                modelFileName = fn,
                modelUrl = selected.url,
                modelSizeBytes = selected.sizeBytes.takeIf { it > 0 } ?: ai.modelSizeBytes,
                modelStatus = if (modelRepo.isReady(fn)) ModelStatus.READY else ModelStatus.ABSENT,
                modelName = selected.displayName,
                downloadedBytes = 0L,
                downloadSpeed = 0L,
                message = "",
            )
        } else {
            ai.copy(
                engine = AiEngine.CLOUD,
                selectedModelId = selected.id,
                cloudModel = selected.id,
                modelName = selected.displayName,
            )
        }
    }

    fun selectModel(id: String) {
        // State first, then the choice is persisted.
        _state.update { st -> st.copy(ai = applyModelSelection(st.ai, id)) }
        viewModelScope.launch { aiConfigStore.setSelectedModel(id) }
    }

    fun setModelApiKey(id: String, key: String) {
        val existing = _state.value.ai.models.find { it.id == id } ?: return
        val updated = existing.copy(apiKey = key.trim())
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localStore.upsertAiModel(updated) }
            val models = localStore.aiModels()
            _state.update { st ->
                st.copy(ai = st.ai.copy(models = models))
            }
        }
        // The toast shows at once, before the store write.
        showToast("已保存", "check")
    }




    /** 接入本地大模型：添加一个本地模型（填一个直链 URL），持久化并立即选中。 */
    fun addLocalModel(provider: String, name: String, url: String) {
        val link = url.trim()
        if (link.isBlank()) return
        // The name defaults to the file name from the URL; the new model is selected and that
        // choice persisted.
        val model = AiModel(
            id = "ais-${UUID.randomUUID()}",
            provider = provider.trim(),
            modelName = name.trim().ifBlank { fileNameFromUrl(link) },
            callMethod = "local",
            url = link,
        )
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localStore.upsertAiModel(model) }
            val models = localStore.aiModels()
            _state.update { s -> s.copy(ai = applyModelSelection(s.ai.copy(models = models), model.id)) }
            aiConfigStore.setSelectedModel(model.id)
        }
        showToast("已添加本地模型", "check")
    }

    /** 保存（upsert）一个模型：持久化 → 重算激活 → （在线时）推送服务器。 */
    fun saveAiModel(model: AiModel) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localStore.upsertAiModel(model) }
            val models = localStore.aiModels()
            // Reapplying the selection refreshes derived fields when the edited model is the
            // selected one.
            _state.update { s ->
                s.copy(ai = applyModelSelection(s.ai.copy(models = models), s.ai.selectedModelId))
            }
            pushAiModels(models)
        }
        showToast("已保存模型", "check")
    }

    /** 删除一个模型：从列表移除 → 重算激活 → （在线时）推送服务器。 */
    fun deleteAiModel(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localStore.deleteAiModel(id) }
            val models = localStore.aiModels()
            // If the selected model was deleted, applyModelSelection falls back to the first chat
            // model.
            _state.update { s ->
                s.copy(ai = applyModelSelection(s.ai.copy(models = models), s.ai.selectedModelId))
            }
            pushAiModels(models)
        }
        showToast("已删除模型", "trash")
    }

    /** 推送模型清单给服务器（仅在线时）。 */
    private suspend fun pushAiModels(models: List<AiModel>) {
        val cfg = _state.value.serverConfig
        if (!cfg.enabled) return
        // The whole list is pushed; failure only shows a toast.
        val res = runCatching { api.putAip(cfg.baseUrl, models.map { it.toDto() }) }
        if (res.isFailure) {
            showToast("仅本地保存（服务器未连接）", "globe")
        }
    }


    // ---------- local model (offline AI) ----------

    /** Starts downloading the local model, resuming from a leftover partial file if any. */
    fun downloadModel() {
        val ui = _state.value.ai
        // A second start during a download or import is ignored.
        if (ui.modelStatus == ModelStatus.DOWNLOADING || ui.modelStatus == ModelStatus.IMPORTING) return
        if (ui.modelUrl.isBlank()) {
            _state.update {
                it.copy(ai = it.ai.copy(modelStatus = ModelStatus.ERROR, message = "请先填写模型下载地址"))
            }
            return
        }
        // Resumes from any partial file; the message says whether this is a resume.
        val resumeFrom = modelRepo.partialBytes(ui.modelFileName)
        val isResume = resumeFrom > 0L
        _state.update {
            it.copy(ai = it.ai.copy(
                modelStatus = ModelStatus.DOWNLOADING,
                downloadedBytes = resumeFrom,
                totalBytes = if (it.ai.modelSizeBytes > 0L) it.ai.modelSizeBytes else 0L,
                message = if (isResume) "继续下载（断点续传）…" else "正在下载…",
            ))
        }
        beginKeepAlive()
        // The job is stored for cancelDownload; ui holds the URL, token and file name for the
        // whole download.
        downloadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // A non-positive total keeps the earlier total.
                modelRepo.download(ui.modelUrl, ui.token, ui.modelFileName) { done, total ->
                    _state.update {
                        it.copy(ai = it.ai.copy(
                            downloadedBytes = done,
                            totalBytes = if (total > 0) total else it.ai.totalBytes,
                        ))
                    }
                }
                _state.update { it.copy(ai = it.ai.copy(modelStatus = ModelStatus.READY, message = "模型已就绪")) }
                showToast("本地模型已就绪", "check")
            } catch (ce: CancellationException) {
                // 用户取消：断点续传缓存【保留】，回到「未下载」态（露出断点大小 + 继续下载）.
                _state.update {
                    it.copy(ai = it.ai.copy(
                        modelStatus = ModelStatus.ABSENT,
                        message = "已暂停下载（点「下载模型」可继续）",
                        downloadedBytes = modelRepo.partialBytes(ui.modelFileName),
                    ))
                }
                throw ce // 协作式取消：再抛出，让协程以「已取消」结束.
            } catch (e: Exception) {
                // Other failures keep the partial size so the next download resumes.
                _state.update {
                    it.copy(ai = it.ai.copy(
                        modelStatus = ModelStatus.ERROR,
                        message = "下载失败：${e.message ?: e.javaClass.simpleName}（点「下载模型」可续传）",
                        downloadedBytes = modelRepo.partialBytes(ui.modelFileName), // 中途断网也保留断点
                    ))
                }
            } finally {
                // 无论以何种方式结束，都释放保活.
                endKeepAlive()
            }
        }
    }

    /** 取消正在进行的下载（断点续传：取消后续传缓存保留，可随时继续）. */
    fun cancelDownload() { downloadJob?.cancel(); downloadJob = null }

    fun importModel(uri: Uri) {
        val ui = _state.value.ai
        // Same guard as downloadModel; the import has no keep-alive and cannot be cancelled.
        if (ui.modelStatus == ModelStatus.DOWNLOADING || ui.modelStatus == ModelStatus.IMPORTING) return
        _state.update { it.copy(ai = it.ai.copy(modelStatus = ModelStatus.IMPORTING, downloadedBytes = 0L, totalBytes = 0L, message = "正在导入…")) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                modelRepo.importFrom(uri, ui.modelFileName) { done, total ->
                    _state.update { it.copy(ai = it.ai.copy(downloadedBytes = done, totalBytes = if (total > 0) total else it.ai.totalBytes)) }
                }
                _state.update { it.copy(ai = it.ai.copy(modelStatus = ModelStatus.READY, message = "模型已导入就绪")) }
                showToast("本地模型已导入", "check")
            } catch (e: Exception) {
                _state.update { it.copy(ai = it.ai.copy(modelStatus = ModelStatus.ERROR, message = "导入失败：${e.message ?: e.javaClass.simpleName}")) }
            }
        }
    }

    fun deleteModel() {
        val ui = _state.value.ai
        // The engine is closed before its file is deleted.
        localLlm.close()
        modelRepo.delete(ui.modelFileName)
        _state.update { it.copy(ai = it.ai.copy(modelStatus = ModelStatus.ABSENT, downloadedBytes = 0L, message = "已删除本地模型")) }
    }

    /** Resets the local model's conversation. */
    fun newAiConversation() { localLlm.resetConversation() }


    /**
     * 从本地存储读取对话列表。
     */
    fun loadConversations() {
        viewModelScope.launch {
            loadConversationsInternal()
        }
    }

    private suspend fun loadConversationsInternal() {
        // Reads from whichever store repointUserStores last installed.
        val items = withContext(Dispatchers.IO) { conversationStore.list() }
        _state.update { it.copy(ai = it.ai.copy(conversations = items)) }
    }

    /**
     * 新建一个空对话（清空当前会话上下文，不写入历史）。
     */
    fun newConversation() {
        localLlm.resetConversation()
        // Clears the current id without saving anything.
        _state.update { it.copy(ai = it.ai.copy(currentConversationId = "")) }
    }

    /**
     * 读取指定对话的完整消息。
     */
    suspend fun getConversation(id: String): AiConversation? = withContext(Dispatchers.IO) {
        conversationStore.load(id)
    }

    /**
     * 把当前会话消息持久化到本地存储，返回对话 id。
     */
    fun persistConversation(id: String, messages: List<AiChatMessage>): String {
        // An empty list saves nothing and returns the id unchanged; a blank id gets a new one.
        if (messages.isEmpty()) return id
        val targetId = if (id.isBlank()) conversationStore.newId() else id
        // The title is the first user message on one line, cut to 20 characters, else "新对话".
        val title = messages.firstOrNull { it.role == "user" }?.content
            ?.trim()?.replace("\n", " ")?.take(20)?.takeIf { it.isNotBlank() }
            ?: "新对话"
        // createdAt is set to now on every save, like updatedAt.
        val now = System.currentTimeMillis()
        val conv = AiConversation(
            id = targetId,
            title = title,
            modelId = _state.value.ai.selectedModelId,
            createdAt = now,
            updatedAt = now,
            messages = messages,
        )
        // The current id is set before the background save.
        _state.update { it.copy(ai = it.ai.copy(currentConversationId = targetId)) }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { conversationStore.save(conv) }
            loadConversationsInternal()
        }
        return targetId
    }

    fun deleteConversation(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { conversationStore.delete(id) }
            loadConversationsInternal()
        }
        // Deleting the open conversation clears the current id.
        if (_state.value.ai.currentConversationId == id) {
            _state.update { it.copy(ai = it.ai.copy(currentConversationId = "")) }
        }
    }

    fun uploadConversations() {
        val server = _state.value.serverConfig
        if (!server.enabled) {
            showToast("未连接服务器", "globe")
            return
        }
        viewModelScope.launch {
            runCatching {
                // Every stored conversation goes up whole, with its model and times.
                val conversations = withContext(Dispatchers.IO) { conversationDtosForUpload() }
                api.pushConversations(server.baseUrl, conversations)
            }.onSuccess {
                showToast("已上传云端", "check")
            }.onFailure { err ->
                showToast("上传失败：${err.message ?: "未连接"}", "globe")
            }
        }
    }

    /**
     * 从服务器拉取会话列表，处理后重新加载本地会话；结果以 toast 提示。
     */
    fun pullConversations() {
        val cfg = _state.value.serverConfig
        // showToast returns Unit, so this ends the function when offline.
        if (!cfg.enabled) return showToast("未连接服务器", "globe")
        viewModelScope.launch {
            val result = runCatching {
                val dtos = api.fetchConversations(cfg.baseUrl)
                val convs = dtos.map { it.toModel() }
                withContext(Dispatchers.IO) {
                    saveConversations(convs)
                }
                loadConversationsInternal()
            }
            if (result.isSuccess) showToast("已从云端拉取", "check")
            result.onFailure { showToast("拉取失败：${it.message ?: "未连接"}", "globe") }
        }
    }

    /** 根据最近一段会话给出最多 5 条用户向的下一步问题。本地模型 / 服务器未就绪时返回空列表。 */
    suspend fun suggestFollowups(history: List<Pair<String, String>>): List<String> {
        val s = _state.value
        // The local engine gets no suggestions.
        if (s.ai.engine == AiEngine.LOCAL) return emptyList()
        // Uses the last 8 turns with text, each cut to 200 characters; role "me" is the user.
        val recent = history.takeLast(8).filter { it.second.isNotBlank() }
        if (recent.isEmpty()) return emptyList()
        val convo = recent.joinToString("\n") { (role, text) ->
            val who = if (role == "me") "用户" else "助手"
            "$who：${text.take(200)}"
        }
        val prompt = "你是对话推荐引擎。基于以下对话，站在用户角度，列出 3 到 5 个用户接下来最可能想问的简短问题。" +
                "要求：每个问题单独一行；口语化、不超过 20 字；只输出问题本身，不要编号、不要解释、不要任何多余文字。\n\n" +
                "对话：\n$convo"

        // The reply is parsed line by line, e.g. "1. 明天几点上课？" gives "明天几点上课？", while a
        // one-character line is dropped.
        val accum = StringBuilder()
        try {
            val cfg = s.serverConfig
            val mid = s.ai.selectedModel?.modelName
            // Offline or with no model name it returns empty.
            if (!cfg.enabled || mid == null) return emptyList()
            api.chatCompletionsStream(cfg.baseUrl, mid, prompt, s.ai.selectedModel?.maxTokens ?: 0).collect { accum.append(it) }
        } catch (e: Exception) {
            return emptyList()
        }
        // 解析行：剥掉常见项目符号/编号，过滤过短、过长的行并去重
        return accum.lineSequence()
            .map { it.trim() }
            .map { it.removePrefix("-").removePrefix("*").removePrefix("•").trim() }
            .map { it.replace(Regex("^\\d+\\s*[.、)]\\s*"), "").trim() }
            .map { it.trim('"', '"', '"', '「', '」', '·').trim() }
            .filter { it.length in 2..40 }
            .distinct()
            .take(5)
            .toList()
    }

    /**
     * 对话专用入口：发送前由 [AiSkills.augment] 做本地预处理，再经 [rawChatStream] 发送并由 [trackTokens] 统计。
     */
    fun streamAiReply(userText: String, images: List<Bitmap> = emptyList()): Flow<String> {
        val s = _state.value
        // The augmented prompt is both sent and counted as prompt tokens.
        val final = AiSkills.augment(userText, s.data)
        return trackTokens(final, rawChatStream(final, images))
    }


    /** Low-level streaming that switches on the selected engine: the local
     *  model if selected, else the self-hosted relay. With images, the local
     *  model is loaded in multimodal mode; remote models get the images
     *  directly if multimodal, else the OCR text of the images. */
    private fun rawChatStream(prompt: String, images: List<Bitmap>): Flow<String> = flow {
        val ai = _state.value.ai
        if (ai.engine == AiEngine.LOCAL) {
            if (ai.modelStatus != ModelStatus.READY) throw IllegalStateException("本地模型未就绪，请在设置或下方下载/导入模型")
            val path = modelRepo.modelFile(ai.modelFileName).absolutePath
            val isVision = images.isNotEmpty()
            // engineLoading is shown only when a load is needed.
            _state.update { it.copy(ai = it.ai.copy(engineLoading = !localLlm.isLoaded)) }
            try {
                withContext(Dispatchers.IO) { localLlm.ensureLoaded(path, enableVision = isVision) }
            } catch (e: Exception) {
                _state.update { it.copy(ai = it.ai.copy(engineLoading = false)) }
                // A failed load with images is reported as a text-only model.
                if (isVision) throw IllegalStateException("当前本地模型不支持图片识别（纯文本模型）。请改用多模态模型，或仅发送文字。")
                throw e
            }
            _state.update { it.copy(ai = it.ai.copy(engineLoading = false)) }
            emitAll(localLlm.streamResponse(prompt, images))
            return@flow
        }
        val srv = _state.value.serverConfig
        if (!srv.enabled) throw IllegalStateException("该模型经自建服务器中转，请先在设置中启用并连接服务器")
        val model = ai.selectedModel ?: throw IllegalStateException("未选择云端模型")
        val modelName = model.modelName ?: throw IllegalStateException("未选择云端模型")
        // Thinking is requested only when the user enabled it and the model supports it.
        val enableThinking = _aiChat.value.thinkingEnabled && model.supportsThinking
        if (images.isEmpty()) {
            emitAll(api.chatCompletionsStream(srv.baseUrl, modelName, prompt, model.maxTokens, enableThinking))
            return@flow
        }
        // Images are compressed to JPEG bytes on IO.
        val jpegs = withContext(Dispatchers.IO) { compressImages(images) }
        if (model.isMultimodal) {
            emitAll(api.chatCompletionsStream(srv.baseUrl, modelName, prompt, model.maxTokens, enableThinking, imageBytes = jpegs))
        } else {
            // A non-multimodal model gets this notice first, then the OCR text placed before the
            // question.
            emit("（仅 OCR：当前模型不支持直接读取图片，已自动识别图中文字）\n\n")
            val text = withContext(Dispatchers.IO) { OcrTextTask(this@AppViewModel, srv, jpegs)() }
            val combined = "图片中识别到的文字内容：\n$text\n\n用户问题：$prompt"
            emitAll(api.chatCompletionsStream(srv.baseUrl, modelName, combined, model.maxTokens, enableThinking))
        }
    }.flowOn(Dispatchers.Default)

    /** Marks whether the AI chat screen is shown; showing it clears the AI notification. */
    fun setAiScreenActive(active: Boolean) {
        aiScreenActive = active
        // Showing the chat clears any pending reply notification.
        if (active) AiNotifier.cancel(getApplication())
    }
    fun setAppForeground(foreground: Boolean) { appForeground = foreground }
    /** Opens the AI chat sub-page (when signed in) unless it is already on top. */
    fun openAiChatExternally() {
        val s = _state.value
        if (s.authStage != AuthStage.APP) return
        // Does nothing outside the app stage or when the chat is already on top.
        if (s.subStack.lastOrNull()?.type == "ai-chat") return
        pushSub("ai-chat", "Fusion AI")
    }
    /**
     * True only while the app is in the foreground and the chat screen is shown.
     */
    internal val aiChatVisible get() = appForeground && aiScreenActive

    internal fun updateChatMessage(index: Int, transform: (AiChatMessageUi) -> AiChatMessageUi) {
        // An out-of-range index is ignored.
        _aiChat.update { st ->
            if (index !in st.messages.indices) st
            else st.copy(messages = st.messages.toMutableList().also { it[index] = transform(it[index]) })
        }
    }

    /** Saves the current chat via [persistConversation] once it holds a user
     *  message, and keeps the returned conversation id. */
    internal fun persistCurrentChat() {
        val msgs = _aiChat.value.messages
        // Chats without a user message are not saved, e.g. one holding only the greeting.
        if (msgs.isEmpty() || msgs.none { it.who == "me" }) return
        val id = persistConversation(
            _aiChat.value.conversationId,
            msgs.map { AiChatMessage(if (it.who == "me") "user" else "ai", it.text) },
        )
        _aiChat.update { it.copy(conversationId = id) }
    }




    fun aiSend(displayText: String, promptText: String, images: List<Bitmap>) {
        // Ignored while a reply streams, or when there is neither text nor image.
        if (_aiChat.value.streaming || (displayText.isBlank() && images.isEmpty())) return
        // 图片生成请求：走服务器图片模型，结果直接以图片插入对话
        val imgModel = if (images.isEmpty() && displayText.isNotBlank() && ImageSkill.matches(displayText)) {
            _state.value.ai.availableImageModels.firstOrNull()
        } else null
        if (imgModel != null) {
            generateImageInChat(displayText, imgModel); return
        }
        // Adds the user bubble and an empty AI bubble in one update; the user bubble shows only
        // the first image.
        _aiChat.update {
            it.copy(
                messages = it.messages + AiChatMessageUi("me", displayText, images.firstOrNull()) + AiChatMessageUi("ai", ""),
                streaming = true
            )
        }
        // Tokens are appended to this index, the empty AI bubble just added.
        val replyIndex = _aiChat.value.messages.lastIndex
        aiChatJob = viewModelScope.launch {
            try {
                streamAiReply(promptText, images).collect { token ->
                    // Thinking pieces come marked with THINK_PREFIX and fill the thinking block.
                    val thought = token.removePrefix(FenranixApi.THINK_PREFIX).takeIf { it.length < token.length }
                    _aiChat.update { st ->
                        st.copy(messages = st.messages.mapIndexed { i, m ->
                            if (i != replyIndex) m
                            else if (thought != null) m.copy(thinkingContent = m.thinkingContent + thought)
                            else m.copy(text = m.text + token)
                        })
                    }
                }
                val finalText = _aiChat.value.messages.getOrNull(replyIndex)?.text.orEmpty()
                // Actions are parsed only after the stream ends.
                val actions = EventSkill.parseActions(finalText)
                if (actions.isNotEmpty()) {
                    val stripped = EventSkill.stripActions(finalText)
                    updateChatMessage(replyIndex) {
                        it.copy(
                            text = stripped.ifBlank { "我为你准备了以下操作，请确认：" },
                            actions = actions
                        )
                    }
                } else if (finalText.isBlank()) {
                    updateChatMessage(replyIndex) { it.copy(text = "（模型没有返回内容）") }
                }
                // A notification is raised only when the chat is not visible.
                if (!aiChatVisible) AiNotifier.notifyReplyDone(getApplication(), _aiChat.value.messages.getOrNull(replyIndex)?.text.orEmpty())
            } catch (e: CancellationException) {
                // 用户中断：没有内容时提示“已取消”
                updateChatMessage(replyIndex) { m -> m.copy(text = m.text.ifBlank { "（已取消）" }) }
                throw e
            } catch (e: Exception) {
                updateChatMessage(replyIndex) { m -> m.copy(text = "⚠️ " + (e.message ?: "生成失败")) }
            } finally {
                // Runs on success, error and cancellation, so streaming always ends and the chat
                // is saved.
                _aiChat.update { it.copy(streaming = false) }
                persistCurrentChat()
            }
        }
    }

    /** 文生图：以图片消息插入对话流，需先连接服务器。 */
    private fun generateImageInChat(displayText: String, model: AiModel) {
        val sc = _state.value.serverConfig
        // Needs an enabled server with a URL.
        if (!sc.enabled || sc.baseUrl.isBlank()) {
            showToast("图片生成需先连接服务器", "globe"); return
        }
        _aiChat.update {
            it.copy(
                messages = it.messages + AiChatMessageUi("me", displayText) +
                    AiChatMessageUi("ai", "", isGeneratingImage = true),
                streaming = true
            )
        }
        val idx = _aiChat.value.messages.lastIndex
        // The job is stored so aiNewConversation can cancel it.
        aiChatJob = viewModelScope.launch { generateImageInChat(displayText, idx, sc, model) }
    }

    /** 解码生成结果：优先 base64，否则从 URL 下载；失败返回 null */
    internal fun decodeGenImage(resp: ImageGenResponse): Bitmap? = runCatching {
        // Base64 is preferred; otherwise the URL is fetched with a blocking stream, so this needs
        // a background thread.
        if (resp.b64.isNotBlank()) {
            val bytes = Base64.decode(resp.b64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } else if (resp.url.isBlank()) {
            null
        } else {
            URL(resp.url).openStream().use { BitmapFactory.decodeStream(it) }
        }
    }.getOrNull()

    /** 新对话：取消进行中的生成，保存当前对话并重置本地模型上下文 */
    fun aiNewConversation() {
        // Cancels first, then saves the current chat, then resets the engine and starts a fresh
        // transcript.
        aiChatJob?.cancel(); aiChatJob = null
        persistCurrentChat()
        // 重置本地模型的多轮上下文
        localLlm.resetConversation()
        _aiChat.value = AiChatState(listOf(AiChatMessageUi("ai", "新对话开始。问我任何关于今天的事情～")))
        _state.update { it.copy(ai = it.ai.copy(currentConversationId = "")) }
    }

    /** 打开已保存的对话（恢复消息） */
    fun aiOpenConversation(id: String) {
        aiChatJob?.cancel(); aiChatJob = null
        viewModelScope.launch {
            // The current chat is saved before the selected one loads.
            persistCurrentChat()  // 先保存当前对话再切换
            val c = getConversation(id) ?: return@launch
            val msgs = if (c.messages.isEmpty()) listOf(AiChatMessageUi("ai", "（空对话）"))
            else c.messages.map { AiChatMessageUi(if (it.role == "user") "me" else "ai", it.content) }
            // 重置本地模型上下文，避免延续旧对话
            localLlm.resetConversation()
            _aiChat.value = AiChatState(msgs, conversationId = c.id)
            _state.update { it.copy(ai = it.ai.copy(currentConversationId = c.id)) }
        }
    }

    /** 工具调用动作卡片：用户确认 → 执行各动作并记录结果 */
    fun aiConfirmActions(index: Int) {
        val msg = _aiChat.value.messages.getOrNull(index) ?: return
        // Runs each action in order and joins the result lines into the card.
        val lines = msg.actions.map { applyAiEventAction(it) }
        updateChatMessage(index) { it.copy(actionStatus = "confirmed", actionResult = lines.joinToString("\n")) }
    }

    /** 工具调用动作卡片：用户取消，不做任何修改 */
    fun aiCancelActions(index: Int) {
        updateChatMessage(index) { it.copy(actionStatus = "cancelled") }
    }

    /**
     * Read by rawChatStream when a stream starts.
     */
    fun toggleThinking() = _aiChat.update { it.copy(thinkingEnabled = !it.thinkingEnabled) }

    /** AI 任务流：原始任务输出经 token 统计后返回 */
    fun runAiTask(prompt: String): Flow<String> = trackTokens(prompt, rawTaskStream(prompt))




    // region AI task flow
    /** Raw token stream per inference engine. LOCAL runs on-device (loading if needed); the
     *  cloud/self-host path does NOT go through LocalLlm and never touches the local loader. */
    private fun rawTaskStream(prompt: String): Flow<String> = flow {
        val s = _state.value
        if (s.ai.engine == AiEngine.LOCAL) {
            // The local engine needs a ready model.
            if (s.ai.modelStatus != ModelStatus.READY) {
                throw IllegalStateException("本地模型未就绪，请先在设置中下载/导入模型")
            }
            val path = modelRepo.modelFile(s.ai.modelFileName).absolutePath
            // engineLoading is shown only when a load is needed.
            _state.update { updateAi(it) { copy(engineLoading = !localLlm.isLoaded) } }
            withContext(Dispatchers.IO) { LoadLocalModelTask(this@AppViewModel, path)() }
            _state.update { updateAi(it) { copy(engineLoading = false) } }
            // completeOnce runs a single completion.
            emitAll(localLlm.completeOnce(prompt))
        } else {
            // Cloud mode relays through the configured server; there is no local fallback.
            val sc = _state.value.serverConfig
            if (!sc.enabled) {
                throw IllegalStateException("该模型经自建服务器中转，请先在设置中启用并连接服务器")
            }
            val selected = s.ai.selectedModel
            val model = selected?.modelName
                ?: throw IllegalStateException("未选择云端模型")
            // Uses the selected model's maxTokens.
            emitAll(api.chatCompletionsStream(sc.baseUrl, model, prompt, selected.maxTokens))
        }
    }.flowOn(Dispatchers.Default)

    /** Open the AI task panel for [spec]. */
    fun startAiTask(spec: AiTaskSpec) {
        _state.update { it.copy(aiTask = spec) }
    }

    fun closeAiTask() {
        _state.update { it.copy(aiTask = null) }
    }

    /** Apply the finished task's [text] per the task's [kind]; returns a status message. */
    fun applyAiTaskResult(kind: AiTaskKind, text: String): String {
        val trimmed = text.trim()
        // Blank text changes nothing.
        if (trimmed.isBlank()) return "结果为空，未应用"
        return when (kind) {
            is AiTaskKind.Display -> "（只读结果，无需应用）"
            is AiTaskKind.ReplaceNote -> {
                val note = _state.value.data.notes.firstOrNull { it.id == kind.noteId }
                    ?: return "未找到笔记"
                // Replaces the note body with the result.
                saveNote(note.copy(body = trimmed))
                "已替换《${note.title}》正文"
            }
            is AiTaskKind.AppendNote -> {
                val note = _state.value.data.notes.firstOrNull { it.id == kind.noteId }
                    ?: return "未找到笔记"
                // Appends after a blank line.
                saveNote(note.copy(body = note.body.trimEnd() + "\n\n" + trimmed))
                "已追加到《${note.title}》"
            }
            is AiTaskKind.NewNoteForCourse -> {
                val course = _state.value.data.onlineCourses.firstOrNull { it.id == kind.courseId }
                // The title uses the online course title, or "网课" when not found.
                val title = "课程总结 · " + (course?.title ?: "网课")
                addNote(title, trimmed, courseId = kind.courseId, kind = "note")
                showToast("已生成到笔记", "check")
                "已新建笔记《$title》"
            }
        }
    }
    // endregion

    // region transcription
    /** Whether the transcriber is ready. */
    val transcribeReady: Boolean get() = transcriber.ready

    /** Transcribe an audio file to text on the IO dispatcher. */
    suspend fun transcribe(file: File): String =
        withContext(Dispatchers.IO) { transcriber.transcribe(file) }
    // endregion

    // region token metering & usage
    /** Count approximate tokens of a raw string (CJK≈1/char, others≈1/4 chars). */
    internal fun countTokens(s: String): Int {
        var cjk = 0
        var other = 0
        for (c in s) {
            // Example: "你好abcd" gives 2 + (4 + 3) / 4 = 3; "abcde" gives (5 + 3) / 4 = 2; an empty
            // string gives 0.
            if (c.code in 0x4E00..0x9FFF) cjk++ else other++
        }
        return cjk + (other + 3) / 4
    }

    /**
     * Wrap an upstream token flow to count tokens as they stream and bill prompt + output via
     * [addTokensAsync], except for requests to the self-hosted server.
     */
    private fun trackTokens(prompt: String, upstream: Flow<String>): Flow<String> = flow {
        // The config is read when the flow is collected.
        val sc = _state.value.serverConfig
        // Requests to the self-hosted server are not metered.
        val selfHost = sc.enabled &&
            android.net.Uri.parse(sc.baseUrl.trim().trimEnd('/')).host?.endsWith("myserver.example") == true
        // Self-host means an enabled server whose host ends with the fixed suffix.
        var output = 0
        // Billing happens only after upstream completes; a cancelled or failed stream bills
        // nothing.
        upstream.collect { piece ->
            output += countTokens(piece)
            emit(piece)
        }
        // Bill prompt and output tokens together.
        if (!selfHost) addTokensAsync(countTokens(prompt) + output)
    }

    /** 只改 AI 子状态的一次状态更新。 */
    private fun updateAi(s: AppState, f: AiUiState.() -> AiUiState): AppState = s.copy(ai = s.ai.f())

    /** Fetch this account's AI usage from the server when one is enabled. */
    fun refreshAiUsage() {
        val sc = _state.value.serverConfig
        if (!sc.enabled) return
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { FetchAiUsage(this@AppViewModel, sc)() }
            }.onSuccess { u ->
                _state.update { updateAi(it) { copy(usage = u) } }
                // If the usage no longer allows the selected cloud model, switch to the first
                // available model.
                val sel = _state.value.ai.selectedModel
                // If usage no longer allows the selected cloud model, the first available model is
                // selected.
                if (sel != null && !sel.isLocal && !u.allows(sel)) {
                    _state.value.ai.availableModels.firstOrNull()?.let { selectModel(it.id) }
                }
            }
        }
    }

    /** Add [n] tokens to the displayed usage counter and record them for the current user. */
    internal fun addTokensAsync(n: Int) {
        // Non-positive counts are ignored.
        if (n <= 0) return
        // Bump the in-memory counter first so the UI updates immediately.
        _state.update { updateAi(it) { copy(tokensUsed = tokensUsed + n) } }
        // The user id is captured before launching.
        val uid = currentUserId.value
        viewModelScope.launch { aiConfigStore.addTokens(uid, n.toLong()) }
    }
    // endregion

    // Applies a change to the app data in the state, caches it locally in the
    // background and, when server sync is enabled, pushes it to the server.
    private fun mutateData(
        apply: (AppData) -> AppData,
        push: suspend (String) -> Unit,
        cacheLocal: suspend () -> Unit = {}
    ) {
        // update can rerun apply under contention, so apply must have no side effects.
        _state.update { it.copy(data = apply(it.data)) }
        // cacheLocal runs even offline; push runs only when enabled, with the base URL read after
        // the state update.
        viewModelScope.launch { cacheLocal() }
        val server = _state.value.serverConfig
        if (server.enabled) {
            viewModelScope.launch {
                runCatching { push(server.baseUrl) }
            }
        }
    }

    /**
     * Returned by redeemCode; message is the success text or the failure reason.
     */
    data class GiftCardResult(val ok: Boolean, val message: String)
}
