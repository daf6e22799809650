package com.fenranix.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fenranix.app.data.db.FenranixDatabase
import com.fenranix.app.data.local.SessionStore
import com.fenranix.app.data.local.SettingsStore
import com.fenranix.app.data.model.TimelinePoint
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.LoginRequest
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AuthStage
import com.fenranix.app.ui.state.MainPage
import com.fenranix.app.ui.state.OverlayKind
import com.fenranix.stub.server.startStubServer
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Every job from the program's start: MainActivity as the launcher starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
// tall enough for each page; a wider one than the default 320dp hangs a Dialog with a text field (robolectric#8460)
@Config(qualifiers = "h1400dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: MainActivity
    private val vm get() = activity.viewModel

    @After fun stop() = server.stop()

    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activity = it.get() }

    /** Runs the main looper and Compose's clock together until [cond] holds. */
    private fun until(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; on screen: ${texts()}")
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
    private fun state(what: String, cond: (AppState) -> Boolean) = until(what) { cond(vm.state.value) }
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text),
        useUnmergedTree = true).fetchSemanticsNodes(false).isNotEmpty()
    private fun texts() = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes(false)
        .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Launched, booted and pointed at the stand-in server through the app's server setting. */
    private fun started(intent: Intent? = null) = launch(intent).also {
        state("boot") { it.booted }
        if (vm.state.value.authStage != AuthStage.LOGIN) vm.logout()
        vm.setServerUrl(server.baseUrl)
        vm.setServerEnabled(true)
    }

    /** Signed in as the seeded admin with the server's data, past the first-run tutorial. */
    private fun signedIn() = started().also {
        vm.login(ADMIN, "Admin@2026")
        state("server data") { it.authStage == AuthStage.APP && it.dataSource == "server" }
        vm.finishTutorial()
    }

    @Test fun coldStartShowsTheSplashThenTheLoginScreen() {
        // no session kept by an earlier test of this class
        runBlocking { SessionStore(app).clear() }
        launch()
        val slogan = "你的智慧校园，一处汇流"
        fun count(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes(false).size
        assertFalse(vm.state.value.booted)
        assertTrue(shown(slogan) && !shown("验证码登录"))
        // the login screen carries the slogan too: the splash's copy is gone once only one is left
        until("the login screen") { vm.state.value.booted && shown("验证码登录") && count(slogan) == 1 }
    }

    @Test fun loginLandsOnTheRolesPageAndEachTabOpensItsPage() {
        started()
        until("the login screen") { shown("验证码登录") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(ADMIN)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Admin@2026")
        click("登录")
        state("server data") { it.authStage == AuthStage.APP && it.dataSource == "server" }
        vm.finishTutorial()
        assertEquals(MainPage.ADMIN, vm.state.value.activePage)
        until("the admin page") { shown("平台治理控制台") }
        for ((page, text) in listOf(MainPage.STREAM to "新建事件", MainPage.NOTICES to "校园集市", MainPage.CAMPUS to "常用功能",
            MainPage.FILES to "我的分享", MainPage.NOTES to "新建笔记", MainPage.ADMIN to "平台治理控制台")) {
            compose.onAllNodes(hasText(page.label) and hasClickAction()).onFirst().performClick()
            until("page ${page.label}") { vm.state.value.activePage == page && shown(text) }
        }
    }

    @Test fun aStudentIsNotShownTheAdminTab() {
        started()
        vm.setServerEnabled(false)
        vm.login("13800000000", "TEST_PASSWORD_PLACEHOLDER")
        state("student") { it.authStage == AuthStage.APP }
        vm.finishTutorial()
        until("the tabs") { compose.onAllNodes(hasText(MainPage.NOTES.label) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(MainPage.ADMIN.label) and hasClickAction()).assertCountEquals(0)
    }

    @Test fun shareDeepLinkOpensTheTransferPage() {
        val controller = signedIn()
        val file = File(tmp.root, "notes.txt").apply { writeText("第一章") }
        vm.uploadFileToDrive(Uri.fromFile(file))
        state("upload") { s -> s.data.files.any { it.name == "notes.txt" } }
        var token = ""
        vm.shareFile(vm.state.value.data.files.first { it.name == "notes.txt" }.id, "") { token = it?.token ?: "" }
        until("share") { token.isNotEmpty() }

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fenranix://file/$token")))
        state("transfer page") { s -> s.subStack.lastOrNull()?.let { it.type == "file-share-transfer" && it.refId == token } == true }
        until("the shared file") { shown("notes.txt") }
    }

    @Test fun tutorialShowsOnFirstRunUntilFinished() {
        runBlocking { SettingsStore(app).setTutorialSeen(false) }
        started()
        vm.login(ADMIN, "Admin@2026")
        state("tutorial") { it.authStage == AuthStage.APP && it.showTutorial }
        until("the first step") { shown("欢迎使用 Fenranix") }
        repeat(5) { click("下一步") }
        until("the last step") { shown("准备就绪") }
        click("开始探索")
        state("tutorial finished") { !it.showTutorial }
        until("the overlay gone") { !shown("准备就绪") }
        until("the flag saved") { runBlocking { SettingsStore(app).tutorialSeen() } }
    }

    @Test fun islandShowsTheNextEvent() {
        signedIn()
        val at = LocalDateTime.now().plusHours(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        vm.addEvent("高数期中考试", "exam", listOf(TimelinePoint("开始", at)), location = "主楼 A201")
        until("the island's capsule") { shown("高数期中考试") }
        compose.onAllNodes(hasText("高数期中考试"))[0].performClick()
        state("island") { it.overlay == OverlayKind.ISLAND }
        until("the event in the island") { shown("主楼 A201") }
    }

    @Test fun eventMadeOfflineReachesTheServerByTheAutomaticSync() {
        signedIn()
        vm.setServerEnabled(false)
        vm.addEvent("离线记下的讲座", "lecture", listOf(TimelinePoint("开始", "2030-01-08 14:00")))
        val dao = FenranixDatabase.get(app).eventDao()
        until("the event kept dirty") { runBlocking { dao.dirty() }.any { it.title == "离线记下的讲座" } }
        vm.setServerEnabled(true)
        // the view model's automatic sync pushes dirty events every 90 s
        val api = FenranixApi()
        runBlocking { api.setAuthToken(api.login(server.baseUrl, LoginRequest(ADMIN, "Admin@2026")).token) }
        until("the automatic sync", timeoutMs = 150_000) {
            Thread.sleep(200)
            runBlocking { api.events(server.baseUrl) }.any { it.title == "离线记下的讲座" }
        }
        api.close()
    }

    private companion object { const val ADMIN = "13900000000" }
}
