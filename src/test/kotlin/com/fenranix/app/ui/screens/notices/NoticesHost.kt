package com.fenranix.app.ui.screens.notices

import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.core.app.ActivityOptionsCompat
import com.fenranix.app.data.remote.CreateUserRequest
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.LoginRequest
import com.fenranix.app.ui.screens.subpage.MarketChatSub
import com.fenranix.app.ui.screens.subpage.MarketChatsSub
import com.fenranix.app.ui.screens.subpage.MarketDetailSub
import com.fenranix.app.ui.screens.subpage.MarketNewSub
import com.fenranix.app.ui.screens.subpage.NoticeDetailSub
import com.fenranix.app.ui.screens.subpage.SellerHomeSub
import com.fenranix.app.ui.screens.subpage.UserProfileSub
import com.fenranix.app.ui.screens.subpage.WallDetailSub
import com.fenranix.app.ui.screens.subpage.WallNewSub
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.AuthStage
import com.fenranix.app.ui.state.awaitState
import com.fenranix.app.ui.theme.FusioneeirTheme
import com.fenranix.app.ui.theme.Palette
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The notices page as the shell shows it: NoticesScreen, or the sub-page on top of the stack as SubPageBody routes
 * it; every picker the pages launch answers with [picked].
 */
@Composable
internal fun NoticesHost(vm: AppViewModel, view: String, picked: Uri? = null) {
    val s by vm.state.collectAsState()
    val top = s.subStack.lastOrNull()
    val picker = remember(picked) { object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked)
            }
        }
    } }
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
        FusioneeirTheme(false, Palette.INDIGO) {
            key(top?.id) {
                when (top?.type) {
                    "notice-detail" -> NoticeDetailSub(vm, top.refId)
                    "wall-new" -> WallNewSub(vm)
                    "wall-detail" -> WallDetailSub(vm, top.refId)
                    "user-profile" -> UserProfileSub(vm, top.refId)
                    "market-new" -> MarketNewSub(vm)
                    "market-detail" -> MarketDetailSub(vm, top.refId)
                    "market-chat" -> MarketChatSub(vm, top.refId)
                    "market-chats" -> MarketChatsSub(vm, top.refId)
                    "seller-home" -> SellerHomeSub(vm, top.refId)
                    else -> NoticesScreen(vm, view)
                }
            }
        }
    }
}

/** A button drawn as an icon alone (a card's 「…」, the chat's send). */
internal val iconButton = hasClickAction() and !hasSetTextAction() and
    SemanticsMatcher("has no text") { SemanticsProperties.Text !in it.config }

/** The stand-in server's API as the user [phone]. */
internal fun apiAs(baseUrl: String, phone: String = ADMIN, password: String = "Admin@2026") =
    FenranixApi().apply { setAuthToken(runBlocking { login(baseUrl, LoginRequest(phone, password)) }.token) }

/** Runs the main looper and the composition until [cond] holds on the server's side. */
internal fun ComposeContentTestRule.awaitServer(what: String, cond: suspend () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!runBlocking { cond() }) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

/** The admin makes the student 林小雨 on the server. */
internal fun createStudent(baseUrl: String, admin: FenranixApi) =
    runBlocking { admin.createUser(baseUrl, CreateUserRequest("林小雨", STUDENT, "Secret123")) }

/**
 * The user logs out and another logs in on the same phone. Logout keeps the data source, so the new user's load is
 * awaited by the log line of the toast that ends it (the toast itself may already be replaced by a later one when
 * the poll looks): its cache write replaces the local wall posts and market items.
 */
internal fun AppViewModel.switchTo(phone: String, password: String) {
    logout()
    clearLogs()
    login(phone, password)
    awaitState("$phone logged in and the server's data loaded") {
        it.authStage == AuthStage.APP && it.user?.name != null && it.appLogs.any { l -> l.endsWith("已从服务器同步数据") }
    }
}

internal const val ADMIN = "13900000000"
internal const val STUDENT = "13700000009"
