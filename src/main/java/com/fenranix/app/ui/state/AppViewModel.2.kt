package com.fenranix.app.ui.state

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import com.fenranix.app.ai.LocalLlm
import com.fenranix.app.ai.ModelRepository
import com.fenranix.app.data.campus.CampusAuthStore
import com.fenranix.app.data.local.CloudFileStore
import com.fenranix.app.data.local.ConversationStore
import com.fenranix.app.data.local.CourseProgressStore
import com.fenranix.app.data.local.ExamStore
import com.fenranix.app.data.local.FocusPrefsStore
import com.fenranix.app.data.local.FocusStore
import com.fenranix.app.data.local.GradeStore
import com.fenranix.app.data.local.LibraryLoanStore
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.local.ReminderPrefsStore
import com.fenranix.app.data.local.SettingsStore
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.data.model.UserRole
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.service.TaskKeepAliveService
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private var aiChatJob: Job? = null
    private var downloadJob: Job? = null
    private lateinit var examStore: ExamStore
    private lateinit var gradeStore: GradeStore
    private lateinit var libraryLoanStore: LibraryLoanStore
    private var mediaController: MediaController? = null
    private var mediaControllerFuture: ListenableFuture<MediaController>? = null

    /* ── 状态 ── */
    val state: StateFlow<AppState> = _state.asStateFlow()

    /** 当前登录用户 id（同时也是本地存储的分区键）。 */
    private val currentUserId = MutableStateFlow("")

    /* ── 服务端通道 ── */
    val api: FenranixApi = FenranixApi()

    /* ── 本地持久化 ── */
    private val localStore = LocalStore(application)
    private val settingsStore = SettingsStore(application)

    /**
     * These start with an empty user id and are replaced with user-specific instances in
     * repointUserStores, which is why they are var.
     */
    private var cloudFileStore = CloudFileStore(application, "")
    private var focusStore = FocusStore(application, "")
    private var focusPrefsStore = FocusPrefsStore(application, "")
    private var reminderPrefsStore = ReminderPrefsStore(application, "")
    private var courseProgressStore = CourseProgressStore(application, "")
    /** 本机登录凭据库，键为用户 id。 */
    private val campusAuthStore = CampusAuthStore(application)

    /** 当前用户的教务账号密码（切换用户时从 campusAuthStore 读出）。 */
    private val _authCreds = MutableStateFlow("" to "")
    val authCreds: StateFlow<Pair<String, String>> = _authCreds.asStateFlow()

    /** 当前用户保存的教务 Cookie（空 = 无）。 */
    private val _authCookie = MutableStateFlow("")
    val authCookie: StateFlow<String> = _authCookie.asStateFlow()

    /* ── 端上 AI：模型仓库 + LocalLlm 引擎 ── */
    private val modelRepo = ModelRepository(application)
    private val localLlm = LocalLlm(application)
    /** 会话历史（按账号隔离），切换用户时重建。 */
    private lateinit var conversationStore: ConversationStore
    /** AI 助手会话状态。 */
    private val _aiChat = MutableStateFlow(AiChatState())
    val aiChat: StateFlow<AiChatState> = _aiChat.asStateFlow()

    /** 前台保活服务的引用计数。 */
    private val keepAliveCount = AtomicInteger(0)

    /** 首个任务开始时启动保活服务。 */
    private fun beginKeepAlive() {
        // Only the call that moves the count from 0 to 1 starts the service; later calls just add
        // to the count.
        if (keepAliveCount.getAndIncrement() == 0) {
            TaskKeepAliveService.start(getApplication<Application>())
        }
    }

    /** 最后一个任务结束时停止保活服务，计数不低于 0。 */
    private fun endKeepAlive() {
        // Extra end calls that push the count below zero are reset to 0, and stop is called again
        // each time.
        if (keepAliveCount.decrementAndGet() <= 0) {
            keepAliveCount.set(0)
            TaskKeepAliveService.stop(getApplication<Application>())
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The controller future is released even if it never completed. The reference is dropped
        // so it is not used after clearing.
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
        currentUserId.flatMapLatest { localStore.eventsFlow() }

    /** 切换到指定用户：重建按用户隔离的各存储，并重新载入该用户的数据。 */
    private fun repointUserStores(uid: String) {
        currentUserId.value = uid
        // The running chat is cancelled and the chat state cleared, so a reply for the previous
        // user never lands in the new user's session.
        aiChatJob?.cancel()
        aiChatJob = null
        _aiChat.value = AiChatState()
        localStore.setUser(uid)
        // The old store is closed before it is replaced, because nothing else holds a reference to
        // close it later.
        cloudFileStore.close()
        val context: Context = getApplication<Application>()
        cloudFileStore = CloudFileStore(context, uid)
        focusStore = FocusStore(context, uid)
        focusPrefsStore = FocusPrefsStore(context, uid)
        reminderPrefsStore = ReminderPrefsStore(context, uid)
        courseProgressStore = CourseProgressStore(context, uid)
        conversationStore = ConversationStore(context, uid)
        // The new stores are also kept in locals, so the coroutine below loads from this call's
        // stores even if another switch reassigns the fields first.
        val loanStore = LibraryLoanStore(context, uid).also { libraryLoanStore = it }
        val gStore = GradeStore(context, uid).also { gradeStore = it }
        val eStore = ExamStore(context, uid).also { examStore = it }
        viewModelScope.launch {
            // A blank uid gives empty credentials and cookie without reading campusAuthStore.
            _authCreds.value = if (uid.isBlank()) {
                "" to ""
            } else {
                campusAuthStore.username(uid) to campusAuthStore.password(uid)
            }
            _authCookie.value = if (uid.isBlank()) "" else campusAuthStore.cookie(uid)
            val (cardOrder, hiddenCards) = settingsStore.userPrefs(uid)
            // Loans, grades and exams load only for a non-blank uid. Presets and reminders below
            // load in every case.
            val loans = if (uid.isBlank()) emptyList() else withContext(Dispatchers.IO) { loanStore.load() }
            val grades = if (uid.isBlank()) emptyList() else withContext(Dispatchers.IO) { gStore.load() }
            val exams = if (uid.isBlank()) emptyList() else withContext(Dispatchers.IO) { eStore.load() }
            val presets = withContext(Dispatchers.IO) { focusPrefsStore.loadPresets() }
            val reminders = withContext(Dispatchers.IO) { reminderPrefsStore.load() }
            // A single update publishes all of the user's data at once. copy keeps every other
            // field of the state and of settings.
            _state.update {
                it.copy(
                    focusPresets = presets,
                    reminderPrefs = reminders,
                    settings = it.settings.copy(cardOrder = cardOrder, hiddenCards = hiddenCards),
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

    /** 登录进行中标志。 */
    private val _authBusy = MutableStateFlow(false)
    val authBusy: StateFlow<Boolean> = _authBusy.asStateFlow()

    /**
     * Both camelCase and upper-case spellings are accepted. Any other value, including an empty
     * one, maps to STUDENT.
     */
    private fun roleOf(s: String): UserRole = when (s) {
        "superAdmin", "SUPER_ADMIN" -> UserRole.SUPER_ADMIN
        "schoolAdmin", "SCHOOL_ADMIN" -> UserRole.SCHOOL_ADMIN
        else -> UserRole.STUDENT
    }

    fun login(phone: String, password: String) {
        // Only the phone is trimmed; the password is passed through exactly as typed.
        val id = phone.trim()
        val cfg = _state.value.serverConfig
        // The busy flag is set before the coroutine starts, so the UI sees it straight away.
        _authBusy.value = true
        viewModelScope.launch { performLogin(cfg, id, password) }
    }

}
