package com.fenranix.app.ui.state

import com.fenranix.app.data.model.AppData
import com.fenranix.app.data.model.SampleData
import com.fenranix.app.data.model.School
import com.fenranix.app.data.model.User
import com.fenranix.app.data.reminder.ReminderPrefs
import com.fenranix.app.data.remote.ShareDto
import com.fenranix.app.data.remote.StorageUsageDto
import com.fenranix.app.ui.theme.Palette

/** 各页的默认视图。 */
val defaultViews: Map<MainPage, String> = mapOf(
    MainPage.CAMPUS to "rich",
    MainPage.NOTES to "grid",
    MainPage.STREAM to "stream",
    MainPage.NOTICES to "wall",
    MainPage.FILES to "list",
)

/**
 * 全局应用状态（不可变数据类，通过 copy 产生新状态）。
 */
data class AppState(
    // 启动
    val booted: Boolean = false,
    val authStage: AuthStage = AuthStage.LOGIN,
    val user: User? = null,
    val school: School = SampleData.schools[0],
    val palette: Palette = Palette.INDIGO,
    val darkMode: Boolean = false,
    val activePage: MainPage = MainPage.STREAM,
    val views: Map<MainPage, String> = defaultViews,
    val radial: RadialMode = RadialMode.NONE,
    val radialHighlight: Int = -1,
    val focusTool: FocusTool? = null,
    val overlay: OverlayKind = OverlayKind.NONE,  // modal overlay
    val toast: ToastState? = null,
    val boundCourses: Set<String> = setOf("changke", "mooc", "yuketang"),
    /** 二级页栈 */
    val subStack: List<SubpageEntry> = emptyList(),
    /** 自定义计时器快捷预设 */
    val timerPresets: List<Int> = emptyList(),
    /** 提醒偏好 */
    val reminderPrefs: ReminderPrefs = ReminderPrefs(),
    /** 动态岛开关（默认开） */
    val islandEnabled: Boolean = true,

    // 引导流 / 验真 / 各平台绑定状态
    /** 引导流当前步 */
    val onboardingStep: Int = 0,
    /** 注册后进入引导流：注册时的姓名与验证渠道（如 "email"） */
    val onboardingDone: Boolean = false,
    val userName: String = "",
    val verifyChannel: String = "",
    val onboardingRealnameDone: Boolean = false,
    /** 引导流的核验请求进行中 */
    val loading: Boolean = false,
    /** 学信确认完成 */
    val onboardingXuexinDone: Boolean = false,
    /** 引导流填写的基础字段 */
    val onboardingRealName: String = "",
    val onboardingIdNo: String = "",
    val onboardingStudentNo: String = "",
    val onboardingCollege: String = "",
    val onboardingMajor: String = "",
    val onboardingCampus: String = "",
    /** 验真端点的能力矩阵 */
    val verifyCaps: com.fenranix.app.data.remote.VerifyCapsResponse =
        com.fenranix.app.data.remote.VerifyCapsResponse(),
    /** realname.configured —— 服务端是否配置了验真 */
    val onboardingRealnameConfigured: Boolean = true,
    /** realname.verified —— 实名验真是否通过 */
    val onboardingRealnameVerified: Boolean = false,
    /** 引导流补全字段：性别/出生日期/籍贯/院校认证方式 */
    val onboardingGender: String = "",
    val onboardingBirthDate: String = "",
    val onboardingNativePlace: String = "",
    val onboardingSchoolMethod: String = "",
    /** 平台绑定状态（平台 key -> 状态） */
    val coursePlatformStatus: Map<String, String> = emptyMap(),

    // 服务端配置 / AI / 音乐 / 分享 / 深链
    /** 服务端配置 */
    val serverConfig: ServerConfig = ServerConfig(),
    /** AI 对话状态 */
    val ai: AiUiState = AiUiState(),
    /** 当前 AI 工具任务，null 表示无 */
    val aiTask: com.fenranix.app.data.model.AiTaskSpec? = null,
    /** 播放器状态 */
    val nowPlaying: NowPlaying = NowPlaying(),
    /** 待认证的请求 */
    val authRequest: AuthRequest? = null,
    /** 待处理的分享口令 */
    val pendingShareToken: String? = null,
    /** 文件下载状态 */
    val fileDownloads: Map<String, FileDownload> = emptyMap(),
    /** 云端存储占用，null 表示尚无数据 */
    val storageUsage: StorageUsageDto? = null,
    /** 我的分享 */
    val myShares: List<ShareDto> = emptyList(),

    // 数据
    val data: AppData = AppData.local(),
    /** 数据当前来源 */
    val dataSource: String = "local",
    /** 数据加载中 */
    val dataLoading: Boolean = false,
    /** 离线提示文案 */
    val offlineNotice: String? = null,

    // 教程
    val showTutorial: Boolean = false,

    // 用户设置 / 资料 / 日志 / 管理配置 / 业务列表
    val settings: com.fenranix.app.data.model.UserSettings = com.fenranix.app.data.model.UserSettings(),
    val profile: com.fenranix.app.data.model.UserProfile = com.fenranix.app.data.model.UserProfile(),
    val appLogs: List<String> = emptyList(),
    val adminConfig: List<com.fenranix.app.data.remote.ServerConfigItemDto> = emptyList(),
    val libraryLoans: List<com.fenranix.app.data.model.LibraryLoan> = emptyList(),
    val grades: List<com.fenranix.app.data.model.Grade> = emptyList(),
    val exams: List<com.fenranix.app.data.model.Exam> = emptyList(),
    /** 按课程缓存的直播列表 */
    val courseLives: Map<String, List<com.fenranix.app.data.model.CourseLive>> = emptyMap(),
    val courseLivesLoading: Boolean = false,
    /** 当前授权请求取的是直播列表 */
    val onlineCourseLiveList: Boolean = false,
)
