/*
 * Hosts a stack of sub-pages over the screen, animates each one in and out, and maps an entry's
 * type string to the composable that draws it. SubPageHost keeps its own rendered list and a map
 * of transition states keyed by entry id, and both are fed from the stack passed in. An entry
 * popped from that stack stays rendered with a target of false until its exit animation goes idle,
 * and then a second effect drops it from both collections. SubPage gives the shared frame of a
 * header over a body, and SubPageBody dispatches by type, with onOpen pushing further entries
 * through the view model.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.ui.components.AppIcon
import com.fenranix.app.ui.navigation.Motion
import com.fenranix.app.ui.screens.notes.AllCoursesScreen
import com.fenranix.app.ui.screens.notes.AllNotesScreen
import com.fenranix.app.ui.screens.notes.CourseDetailScreen
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.SubpageEntry
import com.fenranix.app.ui.theme.LocalTokens

/**
 * 子页栈宿主。
 *
 * 动画语义：
 * - 根子页（栈底元素）：以 [SubpageEntry.origin] 为缩放中心的缩放进入/退出。
 * - 2 级及更深：使用 [Motion.subpageEnter] / [Motion.subpageExit]。
 * - 已从 [stack] 弹出的页面保留到退场动画结束后才移除。
 */
@Composable
fun SubPageHost(viewModel: AppViewModel, stack: List<SubpageEntry>) {
    // 本地渲染快照：用户 pop 时立刻从 stack 移除，但动画仍要播放 → 保留已弹出页面直到退场完成
    val renderedStack = remember { mutableStateListOf<SubpageEntry>() }
    // Maps each entry id to its visibility state; an id is present here exactly while its entry is
    // in renderedStack, so the two are always added together and removed together.
    val transitionStates = remember { mutableStateMapOf<Int, MutableTransitionState<Boolean>>() }

    // Keyed on the stack list, so this reruns whenever the caller passes a changed list.
    LaunchedEffect(stack) {
        // New ids start with current false and target true, so AnimatedVisibility plays the enter
        // transition. Entries are appended, so rendered order follows push order, and a re-pushed
        // id that is still exiting keeps its old position.
        stack.forEach { entry ->
            if (transitionStates[entry.id] == null) {
                val state = MutableTransitionState(false).apply { targetState = true }
                transitionStates[entry.id] = state
                renderedStack.add(entry)
            }
        }
        // Each rendered entry's target follows its membership in the new stack. For example,
        // rendered [A, B] with stack [A] sets B's target to false and starts its exit, while A
        // stays true. An entry pushed again before its exit ends gets true back and reverses.
        renderedStack.forEach { entry ->
            transitionStates[entry.id]?.targetState = stack.any { it.id == entry.id }
        }
    }
    // An entry counts as finished only when its transition is idle and both current and target are
    // false; the isIdle check keeps a page from being dropped mid-exit. Reading these state values
    // recomposes the host as animations settle.
    val exitingEntries = renderedStack.filter { entry ->
        val state = transitionStates[entry.id]
        state != null && state.isIdle && !state.currentState && !state.targetState
    }
    // Keyed on the finished ids, so removal runs once for each new set. Removing from both
    // collections lets the same id enter fresh later.
    LaunchedEffect(exitingEntries.map { it.id }) {
        exitingEntries.forEach { entry ->
            renderedStack.remove(entry)
            transitionStates.remove(entry.id)
        }
    }

    // Nothing is drawn while no entry is rendered, including after the last exit completes.
    if (renderedStack.isEmpty()) return

    // The constraints give the host size in pixels, which turns the origin offset into pivot
    // fractions.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val boxWidthPx = constraints.maxWidth.toFloat()
        val boxHeightPx = constraints.maxHeight.toFloat()

        renderedStack.forEachIndexed { index, entry ->
            val state = transitionStates[entry.id] ?: return@forEachIndexed
            // Only the bottom rendered entry is the root page. Once a root finishes exiting and is
            // removed, the next entry becomes index 0 and switches to the zoom transitions.
            val isRootPage = index == 0
            // 缩放中心：从卡片/触发点放大进该页，关闭时从同一个位置缩小回去。
            val pivot = remember(entry.id, boxWidthPx, boxHeightPx) {
                // For example, an origin of (270, 600) in a 1080x2400 box gives a pivot of (0.25,
                // 0.25). An origin outside the box is clamped to the edge, and an unspecified
                // origin or a zero-size box falls back to the centre.
                val origin = entry.origin
                if (origin != Offset.Unspecified && boxWidthPx > 0f && boxHeightPx > 0f) {
                    TransformOrigin(
                        pivotFractionX = (origin.x / boxWidthPx).coerceIn(0f, 1f),
                        pivotFractionY = (origin.y / boxHeightPx).coerceIn(0f, 1f),
                    )
                } else TransformOrigin.Center
            }
            // Keying by id ties each AnimatedVisibility to its entry, so when an entry below is
            // removed, its animation state is not handed to the page above it.
            key(entry.id) {
                AnimatedVisibility(
                    visibleState = state,
                    enter = if (isRootPage) Motion.subpageZoomEnter(pivot) else Motion.subpageEnter,
                    exit = if (isRootPage) Motion.subpageZoomExit(pivot) else Motion.subpageExit
                ) {
                    // Back pops through the view model whichever page it is on. It does not name
                    // this entry. "ai-chat" shows AIScreen without the SubPage header.
                    SubPageAnimatedContent(entry, viewModel)
                }
            }
        }
    }
}

/** 单页容器：顶栏（返回 + 标题） + 页体。 */
@Composable
internal fun SubPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // Colours for the background, header, text, accent and divider all come from these theme
    // tokens.
    val tokens = LocalTokens.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // 顶栏：返回按钮 + 居中标题，底部 1dp 分隔线
        Box(Modifier.fillMaxWidth().background(tokens.surface)) {
            // The outer row holds the back button and the title side by side, vertically centred.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The tap target covers both the chevron and the label, and its inner padding
                // enlarges the clickable area.
                Row(
                    Modifier.clickable(onClick = onBack).padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppIcon("chevron-left", tint = tokens.accent, sizeDp = 24)
                    Text("返回", color = tokens.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                // The title box takes the remaining width. The 72dp end padding offsets the back
                // button on the left, so the title sits nearer the true centre of the bar.
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Text(title, color = tokens.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(end = 72.dp))
                }
            }
            // A 1dp divider aligned to the bottom of the header box and drawn over the row's lower
            // edge.
            Box(
                Modifier.fillMaxWidth().align(Alignment.BottomCenter).height(1.dp).background(tokens.border),
            )
        }
        // The body gets all the height left below the header, so pages fill the screen without
        // measuring the header themselves.
        Box(Modifier.weight(1f).fillMaxWidth()) { content() }
    }
}

/** 按 [SubpageEntry.type] 分发到具体子页；未知 type 显示占位页。 */
@Composable
internal fun SubPageBody(entry: SubpageEntry, viewModel: AppViewModel) {
    // The lambda is remembered per view model, so the same instance is passed on each
    // recomposition. It forwards type, title and refId straight to pushSub.
    val onOpen: (String, String, String) -> Unit = remember(viewModel) {
        { type: String, title: String, refId: String -> viewModel.pushSub(type, title, refId) }
    }
    // Matching is by exact string. Some types share a screen: "market-new" and "market-edit" both
    // use MarketNewSub, with only the edit case passing refId, and "wall-new" and "wall-edit" work
    // the same way. Any type not listed falls to the placeholder.
    when (entry.type) {
        "campus-card" -> CampusCardSub(viewModel) { onOpen("campus-pay", "付款码", "") }
        "campus-pay" -> CampusPaySub()
        "campus-meal" -> CampusMealSub()
        "campus-lib" -> CampusLibSub(viewModel)
        "campus-lib-seats" -> CampusLibSeatsSub(viewModel, entry.refId)
        "campus-map" -> CampusMapSub(viewModel)
        "campus-net" -> CampusNetSub()
        "campus-class" -> CampusClassSub(viewModel)
        "campus-timetable" -> CampusTimetableSub(viewModel)
        "campus-score" -> CampusScoreSub(viewModel)
        "campus-exam" -> CampusExamSub(viewModel)
        "campus-print" -> CampusPrintSub()

        "note-detail" -> NoteDetailSub(viewModel, entry.refId)
        "note-new" -> NoteNewSub(viewModel)
        "note-all" -> AllNotesScreen(viewModel)
        "course-play" -> CoursePlaySub(entry.refId, viewModel)
        "course-all" -> AllCoursesScreen(viewModel)
        "course-detail" -> CourseDetailScreen(viewModel, entry.refId)

        "event-new" -> EventNewSub(viewModel)
        "event-detail" -> EventDetailSub(viewModel, entry.refId)

        "market-detail" -> MarketDetailSub(viewModel, entry.refId)
        "market-new" -> MarketNewSub(viewModel)
        "market-edit" -> MarketNewSub(viewModel, entry.refId)
        "market-chat" -> MarketChatSub(viewModel, entry.refId)
        "market-chats" -> MarketChatsSub(viewModel, entry.refId)
        "seller-home" -> SellerHomeSub(viewModel, entry.refId)
        "notice-detail" -> NoticeDetailSub(viewModel, entry.refId)
        "upgrade-checkout" -> UpgradeCheckoutSub(viewModel, entry.refId)
        "membership-perks" -> MembershipPerksSub(viewModel)
        "user-profile" -> UserProfileSub(viewModel, entry.refId)
        "wall-detail" -> WallDetailSub(viewModel, entry.refId)
        "wall-new" -> WallNewSub(viewModel)
        "wall-edit" -> WallNewSub(viewModel, entry.refId)

        "folder" -> FolderSub(viewModel, entry.refId, onOpen)
        "file-preview" -> FilePreviewSub(viewModel, entry.refId)
        "file-share-transfer" -> FileShareTransferSub(viewModel, entry.refId)
        "file-shares" -> FileSharesSub(viewModel)

        "set-notify" -> SetNotifySub(viewModel)
        "set-language" -> SetLanguageSub(viewModel)
        "set-privacy" -> SetPrivacySub(viewModel)
        "set-account" -> SetAccountSub(viewModel)
        "advanced" -> AdvancedSub(viewModel)
        "credit" -> CreditSub(viewModel)

        "admin-features" -> AdminFeaturesSub(viewModel, onOpen)
        "admin-feature" -> AdminFeatureSub(viewModel, entry.refId)
        "admin-connectors" -> AdminConnectorsSub(viewModel, onOpen)
        "admin-connector-edit" -> AdminConnectorEditSub(viewModel, entry.refId)
        "admin-users" -> AdminUsersSub(viewModel, onOpen)
        "admin-user" -> AdminUserSub(viewModel, entry.refId)
        "admin-user-new" -> AdminUserNewSub(viewModel)
        "admin-membership" -> AdminMembershipSub(viewModel, onOpen)
        "admin-tier-edit" -> AdminTierEditSub(viewModel, entry.refId)
        "admin-campus-map" -> AdminCampusMapSub(viewModel, onOpen)
        "admin-map-point" -> AdminMapPointEditSub(viewModel, entry.refId)
        "admin-schools" -> AdminSchoolsSub(viewModel, onOpen)
        "admin-school-new" -> AdminSchoolNewSub(viewModel)
        "admin-school-edit" -> AdminSchoolEditSub(viewModel, entry.refId, onOpen)
        "admin-admins" -> AdminAdminsSub(viewModel, onOpen)
        "admin-admin-new" -> AdminAdminNewSub(viewModel)
        "admin-interfaces" -> AdminInterfacesSub(onOpen)
        "admin-server-config" -> AdminServerConfigSub(viewModel, onOpen)
        "admin-logs" -> AdminLogsSub(viewModel)
        "admin-ai-models" -> AdminAiModelsSub(viewModel, onOpen)
        "admin-ai-model" -> AdminAiModelEditSub(viewModel, entry.refId)
        "admin-parsing" -> AdminSchoolParsingSub(viewModel, onOpen)
        "admin-parsing-target" -> AdminParsingTargetSub(viewModel, entry.refId)
        "admin-notice-sources" -> AdminNoticeSourcesSub(viewModel, onOpen)
        "admin-notice-source" -> AdminNoticeSourceEditSub(viewModel, entry.refId)

        else -> PlaceholderSub(entry.title)
    }
}

/** 占位子页 —— 未实现的 type，显示标题 + grid 图标占位。 */
@Composable
private fun PlaceholderSub(title: String) {
    val tokens = LocalTokens.current
    BodyPad {
        Column(
            Modifier.fillMaxWidth().padding(top = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shows only the entry's title with a grid icon and a fixed under-construction notice,
            // so an unmatched type still gives a usable page inside the header frame.
            AppIcon("grid", tint = tokens.text3, sizeDp = 56)
            Text(title, color = tokens.text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Text("此子页面建设中", color = tokens.text2, fontSize = 13.sp)
        }
    }
}
