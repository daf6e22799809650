/*
 * Builds the app's main screen from the view model's state and sends every user action back
 * through AppViewModel methods. Each new state triggers recomposition. A root Box stacks the top
 * bar, the swipeable page area and the nav bar, then draws overlays in a fixed order, so later
 * ones sit on top: radial menu, focus tool, toast, profile, upgrade, expanded island, sub-pages,
 * AI sheet, login WebView, offline dialog, edge-back strip, FPS badge, tutorial. handleBack and
 * the canGoBack expression list the same layers, and handleBack closes only the first one that is
 * open. buildIslandEntries runs once per composition, and both the top-bar capsule and the
 * expanded island read its result.
 */
package com.fenranix.app.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.media.noiseTypeOf
import com.fenranix.app.data.model.UserRole
import com.fenranix.app.data.model.eventRepTime
import com.fenranix.app.data.campus.SchoolCampusConfigs
import com.fenranix.app.ui.components.AiTaskSheet
import com.fenranix.app.ui.components.AuthWebViewHost
import com.fenranix.app.ui.navigation.Motion
import com.fenranix.app.ui.screens.admin.AdminScreen
import com.fenranix.app.ui.screens.campus.CampusScreen
import com.fenranix.app.ui.screens.files.FilesScreen
import com.fenranix.app.ui.screens.focus.FocusOverlay
import com.fenranix.app.ui.screens.home.HomeScreen
import com.fenranix.app.ui.screens.notes.NotesScreen
import com.fenranix.app.ui.screens.notices.NoticesScreen
import com.fenranix.app.ui.screens.profile.ProfileScreen
import com.fenranix.app.ui.screens.profile.UpgradeScreen
import com.fenranix.app.ui.screens.subpage.SubPageHost
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.FocusTool
import com.fenranix.app.ui.state.MainPage
import com.fenranix.app.ui.state.MediaKind
import com.fenranix.app.ui.state.OverlayKind
import com.fenranix.app.ui.state.PageLayouts
import com.fenranix.app.ui.state.RadialMode
import com.fenranix.app.ui.theme.LocalTokens
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/** 主应用外壳：装配页面 Tabs、径向菜单、焦点工具、全局子页、动态岛与 Toast。 */
@Composable
fun AppShell(viewModel: AppViewModel) {
    // Every emission of the state flow recomposes the whole shell, and the lambdas below capture
    // this snapshot `s`.
    val s by viewModel.state.collectAsState()
    val t = LocalTokens.current
    // 非学生用户额外显示管理 Tab；可见页跟随设置里的标签开关（为空时至少保留首页）
    val isStaff = s.user?.let { it.role != UserRole.STUDENT } ?: false
    // If the setting list is empty or holds only unknown or admin ids, the block below still
    // yields a non-empty page list.
    val visiblePages = s.settings.visibleTabIds()
    val pages = remember(isStaff, visiblePages) {
        // Ids with no matching MainPage entry are dropped, and ADMIN is filtered out so it comes
        // only from the role check. Example: if the settings list only the admin id, base becomes
        // [STREAM], and a staff user gets [STREAM, ADMIN].
        val base = visiblePages.mapNotNull { id -> MainPage.entries.firstOrNull { it.id == id && it != MainPage.ADMIN } }
            .ifEmpty { listOf(MainPage.STREAM) }
        if (isStaff) base + MainPage.ADMIN else base
    }
    // The school comes from the loaded data by the user's schoolId; with no user or no match it
    // falls back to s.school.
    val activeSchool = s.data.schools.firstOrNull { it.id == s.user?.schoolId } ?: s.school
    // 动态岛条目：把当前播放的课程/白噪音与即将开始的日程聚合进胶囊与展开面板；未启用时为空。
    val islandEntries = buildIslandEntries(s)

    // 首次进入时按需触发新手引导
    LaunchedEffect(Unit) { viewModel.maybeStartFirstRunTutorial() }

    // 系统返回键与左边缘滑动返回共用 handleBack；无可回退层时让出返回键给系统。
    val canGoBack = s.showTutorial || s.authRequest != null || s.aiTask != null || s.subStack.isNotEmpty() ||
        s.overlay != OverlayKind.NONE || s.focusTool != null || s.radial != RadialMode.NONE
    // When canGoBack is false the handler is disabled and the system handles the back press
    // itself.
    BackHandler(enabled = canGoBack) { handleBack(viewModel, s) }

    // The tap-recording scope is keyed on Unit, so it is installed once and not restarted on
    // recomposition.
    Box(
        modifier = Modifier.fillMaxSize().background(t.bg)
            .pointerInput(Unit) { awaitPointerEventScope { recordTaps(viewModel) } }
    ) {
        // Only this column is inset for the system bars; the overlays that follow are drawn in the
        // outer Box without that padding.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            TopBar(
                entries = islandEntries,
                activeSchool = activeSchool,
                effectiveTier = s.profile.effectiveTier,
                avatarUri = s.profile.avatarUri,
                avatarInitial = s.profile.initial,
                viewModel = viewModel,
                onOpenAi = { viewModel.pushSub("ai-chat", "Fusion AI") },
                onOpenProfile = { viewModel.openOverlay(OverlayKind.PROFILE) },
                onOpenIsland = { if (islandEntries.isNotEmpty()) viewModel.openOverlay(OverlayKind.ISLAND) },
                onToggleMediaPlay = { viewModel.toggleMediaPlay() },
                onOpenEvent = { e -> viewModel.pushSub("event-detail", e.title, e.id) }
            )
            // 页内容 + 水平滑动换 tab：向左滑切下一页，向右滑切上一页。
            val tabSwipeThreshold = 64.dp
            // The drag detector is keyed on activePage and pages, so it restarts with the current
            // order when either changes.
            Box(
                Modifier.weight(1f).fillMaxWidth().pointerInput(s.activePage, pages) {
                    var total = 0f
                    val thr = tabSwipeThreshold.toPx()
                    // total holds the signed horizontal sum of one drag, with negative meaning
                    // leftward, and it is reset at each drag start.
                    detectHorizontalDragGestures(onDragStart = { total = 0f }, onDragEnd = {
                        val idx = pages.indexOf(s.activePage)
                        if (idx >= 0) {
                            // Example: at a density of 2 the threshold is 128 px. A drag totalling
                            // -150 px on page index 0 of three opens pages[1], while the same drag
                            // on the last page does nothing. If the active page is not in the list
                            // (idx -1), both branches are skipped.
                            if (total <= -thr && idx < pages.lastIndex) viewModel.goPage(pages[idx + 1])
                            else if (total >= thr && idx > 0) viewModel.goPage(pages[idx - 1])
                        }
                    }) { _, dx -> total += dx }
                }
            ) {
                // The animation direction comes from comparing the two pages' positions in the
                // current tab order.
                AnimatedContent(targetState = s.activePage, transitionSpec = {
                    Motion.tabTransform(pages.indexOf(targetState) > pages.indexOf(initialState))
                }, label = "page") { page ->
                    val view = s.views[page] ?: "stream"
                    // The layout id comes from s.views and falls back to "stream" when none is
                    // stored for the page. AdminScreen is the only screen that takes no layout id.
                    when (page) {
                        MainPage.STREAM -> HomeScreen(viewModel, view)
                        MainPage.NOTICES -> NoticesScreen(viewModel, view)
                        MainPage.CAMPUS -> CampusScreen(viewModel, view)
                        MainPage.FILES -> FilesScreen(viewModel, view)
                        MainPage.NOTES -> NotesScreen(viewModel, view)
                        MainPage.ADMIN -> AdminScreen(viewModel)
                    }
                }
            }
            // layoutCount is the number of layouts for the active page. A tap on the centre button
            // opens the focus radial, while a drag opens the layout radial, moves its highlight
            // and commits on release.
            NavBar(
                active = s.activePage,
                order = pages,
                layoutCount = PageLayouts.forPage(s.activePage).size,
                onChange = { viewModel.goPage(it) },
                onCenterTap = { viewModel.openFocusRadial() },
                onCenterDragStart = { viewModel.openLayoutRadial() },
                onCenterDrag = { viewModel.setRadialHighlight(it) },
                onCenterDragCommit = { viewModel.commitLayoutDrag(it) }
            )
        }

        // 径向菜单
        if (s.radial != RadialMode.NONE) {
            // onPick is interpreted by mode. In FOCUS mode the id is matched against FocusTool
            // entries and unknown ids are ignored; otherwise it is a layout id for the active
            // page.
            RadialMenu(
                mode = s.radial,
                page = s.activePage,
                selectedIndex = s.radialHighlight,
                onPick = { id ->
                    if (s.radial == RadialMode.FOCUS) {
                        FocusTool.entries.firstOrNull { it.id == id }?.let { viewModel.openFocusTool(it) }
                    } else {
                        // setView runs before the layout lookup, so it takes effect even when no
                        // layout matches; only the toast is skipped in that case.
                        viewModel.setView(s.activePage, id)
                        PageLayouts.forPage(s.activePage).firstOrNull { it.id == id }
                            ?.let { viewModel.showToast("已切换 · ${it.label}", it.iconName) }
                    }
                },
                onClose = { viewModel.closeRadial() }
            )
        }

        // 焦点工具
        s.focusTool?.let { tool -> FocusOverlay(viewModel, tool) { viewModel.closeFocusTool() } }

        // Toast
        s.toast?.let { ToastBar(it.text, it.iconName) }

        // 个人中心全屏页：进入/退出由 Motion.modalEnter/modalExit 驱动
        AnimatedVisibility(visible = s.overlay == OverlayKind.PROFILE, enter = Motion.modalEnter, exit = Motion.modalExit) { ProfileScreen(viewModel) { viewModel.closeOverlay() } }

        // 升级页
        AnimatedVisibility(visible = s.overlay == OverlayKind.UPGRADE, enter = Motion.modalEnter, exit = Motion.modalExit) { UpgradeScreen(viewModel) { viewModel.closeOverlay() } }

        // 展开动态岛：从胶囊原位向下展开，收起为向上收回。条目即上文 buildIslandEntries 的聚合结果。
        val islandDropPx = with(LocalDensity.current) { 16.dp.roundToPx() }
        // The enter and exit animations get a 16 dp offset already converted to whole pixels for
        // the current density.
        AnimatedVisibility(visible = s.overlay == OverlayKind.ISLAND, enter = Motion.islandDropEnter(islandDropPx), exit = Motion.islandDropExit(islandDropPx)) {
            // onOpenCurrentMedia reads the first Media entry, which buildIslandEntries places at
            // the head of the list. When noise is playing instead, the overlay closes and no page
            // is pushed.
            ExpandedIsland(
                entries = islandEntries,
                activeSchool = activeSchool,
                onClose = { viewModel.closeOverlay() },
                onToggleMediaPlay = { viewModel.toggleMediaPlay() },
                onMediaPrev = { viewModel.mediaPrev() },
                onMediaNext = { viewModel.mediaNext() },
                onToggleMediaFavorite = { viewModel.toggleMediaFavorite() },
                onOpenCurrentMedia = {
                    // 带上当前播放的课程进入播放页
                    val course = (islandEntries.firstOrNull { it is IslandEntry.Media } as? IslandEntry.Media)?.course
                    viewModel.closeOverlay()
                    if (course != null) viewModel.pushSub("course-play", course.title, course.id)
                },
                onOpenNoise = { viewModel.closeOverlay(); viewModel.openFocusTool(FocusTool.NOISE) },
                onOpenEvent = { e -> viewModel.closeOverlay(); viewModel.pushSub("event-detail", e.title, e.id) }
            )
        }

        // 全局子页 overlay（多级栈）
        SubPageHost(viewModel, s.subStack)

        // Fusion AI 任务 sheet
        s.aiTask?.let { task -> AiTaskSheet(viewModel, task) }

        // 教务系统登录（原生 WebView）：按 authRequest.schoolId 装配对应学校的接入配置。
        s.authRequest?.let { ar ->
            val eduConfig = SchoolCampusConfigs.bySchool(ar.schoolId)
            // 账号密码与登录完成后回收的 Cookie，由 ViewModel 的 StateFlow 提供。
            val eduCreds by viewModel.authCreds.collectAsState()
            // Both credential flows are collected only while an auth request exists, because this
            // block is composed only then.
            val collectCookie by viewModel.authCookie.collectAsState()
            // With no campus config for the requested school, the request is cancelled and no
            // WebView is composed.
            if (eduConfig == null) {
                // 无对应学校的接入配置时直接取消登录
                viewModel.cancelAuth()
            } else {
                // eduCreds is a pair: first is passed as the username and second as the password.
                AuthWebViewHost(
                    request = ar,
                    config = eduConfig,
                    username = eduCreds.first,
                    password = eduCreds.second,
                    cookie = collectCookie,
                    onResult = { kind, json -> viewModel.onAuthResult(kind, json) },
                    onNeedUser = { viewModel.onAuthNeedUser() },
                    onCancel = { viewModel.cancelAuth() }
                )
            }
        }

        // 离线提示弹窗：点"前往高级设置"进入「高级」子页，点"知道了"收起
        s.offlineNotice?.let { notice ->
            AlertDialog(
                onDismissRequest = { viewModel.dismissOfflineNotice() },
                confirmButton = {
                    TextButton(onClick = {
                        viewModel.dismissOfflineNotice()
                        viewModel.pushSub("advanced", "高级设置")
                    }) { Text("前往高级设置") }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissOfflineNotice() }) { Text("知道了") }
                },
                title = { Text("神秘消息(未必真的神秘)") },
                text = { Text(notice) }
            )
        }

        // 实验性改进 · 左边缘滑动返回：屏幕左侧极窄的透明触摸层。
        // 从左缘向右滑，拖动超过阈值 → 与返回键同一 handleBack 退一层。
        if (s.settings.labEdgeBack && canGoBack) {
            // The strip is 22 dp wide on the left edge and exists only while the lab setting is on
            // and some layer can be closed.
            Box(
                Modifier.align(Alignment.CenterStart).fillMaxHeight().width(22.dp)
                    .pointerInput(canGoBack) {
                        val thr = 36.dp.toPx(); var drag = 0f
                        // Only a rightward total counts. Example: at a density of 3 the threshold
                        // is 108 px, so a 120 px drag closes one layer, while any leftward drag is
                        // negative and never does.
                        detectHorizontalDragGestures(onDragStart = { drag = 0f }, onDragEnd = { if (drag > thr) handleBack(viewModel, s) }) { _, dx -> drag += dx }
                    }
            )
        }

        // 开发者选项 · FPS 角标
        if (s.settings.devShowFps) {
            // The badge sits at the top end below the status bar, above every layer except the
            // tutorial.
            FpsOverlay(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 6.dp, end = 10.dp))
        }

        // 新手引导
        if (s.showTutorial) TutorialOverlay(viewModel)
    }
}

/** 把当前可见的“最上层”返回请求路由到对应的 dismiss（与 BackHandler 判定保持一致）。 */
private fun handleBack(viewModel: AppViewModel, s: AppState) {
    // The order is the priority of layers: tutorial, login, AI task, sub-page stack, overlay,
    // focus tool, radial. Each call closes only the first layer that is open, and if none is open
    // nothing happens.
    when {
        s.showTutorial -> viewModel.finishTutorial()
        s.authRequest != null -> viewModel.cancelAuth()
        s.aiTask != null -> viewModel.closeAiTask()
        s.subStack.isNotEmpty() -> viewModel.popSub()
        s.overlay != OverlayKind.NONE -> viewModel.closeOverlay()
        s.focusTool != null -> viewModel.closeFocusTool()
        s.radial != RadialMode.NONE -> viewModel.closeRadial()
    }
}

/** 把真实数据聚合成动态岛条目——单一来源（收起胶囊 + 展开面板都用它）。 */
private fun buildIslandEntries(s: AppState): List<IslandEntry> {
    // When the island is disabled the list is empty, so the capsule shows no entries and
    // onOpenIsland does not open the panel.
    if (!s.islandEnabled) return emptyList()
    val out = mutableListOf<IslandEntry>()
    // 播放条目——按共享播放源定类型。
    // 课程按 mediaId 匹配课程；匹配不到 → null（视为无播放）。
    val nowMediaEntry: IslandEntry? = when (s.nowPlaying.kind) {
        // A course entry needs an active playback and a course whose id equals mediaId; otherwise
        // there is no media entry.
        MediaKind.COURSE -> {
            val c = if (s.nowPlaying.active) s.data.onlineCourses.firstOrNull { it.id == s.nowPlaying.mediaId } else null
            c?.let { IslandEntry.Media(it, s.nowPlaying.isPlaying, s.nowPlaying.favorite) }
        }
        // Noise is resolved through noiseTypeOf; an unknown mediaId yields no entry.
        MediaKind.NOISE -> if (s.nowPlaying.active) noiseTypeOf(s.nowPlaying.mediaId)?.let { IslandEntry.Noise(it, s.nowPlaying.isPlaying) } else null
        MediaKind.NONE -> null
    }
    // There is at most one media entry, and it always comes before any events.
    if (nowMediaEntry != null) out += nowMediaEntry
    // 活动中的日程按代表时间升序取前 3 个
    val now = LocalDateTime.now()
    // Events that are inactive or have no representative time are dropped. The rest are sorted by
    // that time in ascending order, and at most three are kept.
    val events = s.data.events
        .filter { it.active }
        .mapNotNull { e -> eventRepTime(e)?.let { e to it } }
        .sortedBy { it.second }
        .take(3)
    // Minutes until the representative time are floored at 0, so an event that began five minutes
    // ago shows 0 rather than -5.
    events.forEach { (e, rep) ->
        val mins = ChronoUnit.MINUTES.between(now, rep).toInt().coerceAtLeast(0)
        out += IslandEntry.Event(e, mins)
    }
    return out
}

/** 按真实渲染帧每秒统计一次的 FPS 角标。 */
@Composable
private fun FpsOverlay(modifier: Modifier = Modifier) {
    // fps holds the count from the last complete window and stays 0 until the first window ends.
    var fps by remember { mutableStateOf(0) }
    // The loop suspends once per rendered frame and stops only when this composable leaves the
    // composition.
    LaunchedEffect(Unit) {
        var frames = 0
        var last = 0L
        while (true) {
            withFrameNanos { ns ->
                if (last == 0L) last = ns
                // The first frame only sets the window start. When at least one second has passed
                // since that start, the frame count is published and both counters restart, so a
                // steady 60 Hz display reads about 60.
                frames += 1
                if (ns - last >= 1_000_000_000L) { fps = frames; frames = 0; last = ns }
            }
        }
    }
    // The badge is drawn as light green text on a translucent black rounded box.
    Text(
        "$fps FPS", modifier = modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xCC000000)).padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color(0xFF7CFFB2), fontSize = 11.sp, fontWeight = FontWeight.Bold
    )
}
