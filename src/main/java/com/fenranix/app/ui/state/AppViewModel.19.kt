package com.fenranix.app.ui.state

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.campus.CampusAuthStore
import com.fenranix.app.data.campus.SchoolCampusConfigs
import com.fenranix.app.data.campus.TargetKind
import com.fenranix.app.data.local.LibraryLoanStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /** 当前登录用户 id。 */
    val currentUserId = MutableStateFlow("")

    /** 按用户 id 持久化 CAS 凭据与 Cookie。 */
    private val campusAuthStore = CampusAuthStore(application)
    private var libraryLoanStore: LibraryLoanStore? = null

    // ----- CAS 统一登录凭据 -----
    private val _authCreds = MutableStateFlow("" to "")
    fun setCasCredentials(user: String, pass: String) {
        _authCreds.value = user to pass
        // The user id is read before launching, so the write goes to the user who was current at
        // call time, even if currentUserId changes before the coroutine runs.
        val uid = currentUserId.value
        viewModelScope.launch { campusAuthStore.setCredentials(uid, user, pass) }
    }

    // ----- CAS 登录 Cookie -----
    private val _authCookie = MutableStateFlow("")

    /** 按当前院校 + 目标种类发起授权请求。 */
    fun startCourseTableSync() =
        launchAuth(TargetKind.COURSE_TABLE, "同步课表", "该学校暂未支持课表抓取")
    fun syncGrades() =
        launchAuth(TargetKind.GRADES, "同步成绩", "该学校暂未支持成绩查询")
    fun syncExams() =
        launchAuth(TargetKind.EXAMS, "同步考试安排", "该学校暂未支持考试安排")

    // ── 保存登录得到的 Cookie（去除首尾空白） ──
    fun setCasCookie(cookie: String) {
        // The cookie is trimmed in both the memory copy and the stored copy.
        _authCookie.value = cookie.trim()
        val uid = currentUserId.value
        viewModelScope.launch { campusAuthStore.setCookie(uid, cookie.trim()) }
    }

    fun syncLibrarySeats() =
        launchAuth(TargetKind.LIBRARY_SEATS, "图书馆座位", "该学校暂未支持座位抓取")

    fun openLibraryReserve() =
        launchAuth(TargetKind.LIBRARY_RESERVE, "图书馆预约", "该学校暂未支持在线预约")

    fun syncLibraryAccount() =
        launchAuth(TargetKind.LIBRARY_ACCOUNT, "借阅书目", "该学校暂未支持借阅查询")

    fun autoRefreshLibraryAccount() {
        val school = _state.value.school
        val profile = SchoolCampusConfigs.bySchool(school.id) ?: return
        // Does nothing if the school has no library account target, or while another auth request
        // is already pending, so an open dialog is never replaced.
        if (profile.target(TargetKind.LIBRARY_ACCOUNT) == null ||
            _state.value.authRequest != null
        ) return
        val (username, password) = _authCreds.value
        if (username.isBlank() || password.isBlank()) return
        val lastSavedAt = libraryLoanStore?.lastSavedAt() ?: 0L
        // Skips the sync if loans were saved within the last 10 minutes (10 * 60 * 1000 = 600000
        // ms). With no loan store, lastSavedAt is 0, so the data always counts as stale.
        if (lastSavedAt > System.currentTimeMillis() - 10 * 60 * 1000L) return
        syncLibraryAccount()
    }

    /**
     * CSV / PDF 导入课表：读取文件并解析，得到的课程交给 applyScrapedCourses。
     */
    fun importCourseTable(uri: Uri, isPdf: Boolean) {
        viewModelScope.launch {
            val bytes = withContext(Dispatchers.IO) { readImportBytes(uri) }
            // A null result and an empty file both count as unreadable.
            if (bytes == null || bytes.isEmpty()) {
                showToast("无法读取文件", "close")
                return@launch
            }
            // Parsing runs on the Default dispatcher to keep it off the main thread.
            val list = withContext(Dispatchers.Default) {
                if (isPdf) AcademicImportParser.parsePdf(bytes)
                else AcademicImportParser.parseCsv(bytes)
            }
            if (list.isEmpty()) {
                showToast(
                    if (isPdf) "PDF 未解析出课程，建议改用 CSV 导入"
                    else "CSV 未解析出课程，请检查列格式",
                    "close"
                )
                return@launch
            }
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
        // A school with no profile and a profile without this target are both treated as
        // unsupported.
        if (profile?.target(kind) == null) {
            showToast(unsupportedMessage, "globe")
            return
        }
        viewModelScope.launch {
            val uid = currentUserId.value
            // Replaces the in-memory credentials and cookie with the stored values for the current
            // user before the dialog opens.
            _authCreds.value = campusAuthStore.username(uid) to campusAuthStore.password(uid)
            _authCookie.value = campusAuthStore.cookie(uid)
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
        // A blank class id returns silently, with no toast.
        if (classId.isBlank()) return
        val school = _state.value.school
        val oc = SchoolCampusConfigs.bySchool(school.id)?.onlineCourse ?: run {
            showToast("该学校暂未支持在线课程", "globe")
            return
        }
        // 标记本次请求为直播列表
        _state.update { it.copy(onlineCourseLiveList = true) }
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
        launchAuth(
            TargetKind.ONLINE_COURSE,
            "${oc.name}直播",
            "该学校暂未支持在线课程",
            vpnUrl = oc.liveDetailUrl(classId, liveId),
            liveId = classId,
        )
    }

    fun onAuthNeedUser() {
        // If no request is pending, authRequest stays null.
        _state.update { s ->
            s.copy(authRequest = s.authRequest?.copy(revealed = true))
        }
    }

    fun cancelAuth() {
        _state.update { it.copy(authRequest = null) }
    }
}
