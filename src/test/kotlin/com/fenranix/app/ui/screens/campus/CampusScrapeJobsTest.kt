/*
 * Drives the grades, exams and library-seat sync buttons end to end against a local server, and
 * checks what each scrape becomes on screen, in the app state or on the server. Each test builds a
 * view model with adminOnServer and composes one campus subpage. It then calls the scrape helper,
 * which clicks the button, waits for the matching auth request and feeds two answers through
 * onAuthResult. The server starts lazily with port 0 and keeps its blob store in the temporary
 * folder, and it is stopped after each test.
 */
package com.fenranix.app.ui.screens.campus

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenranix.app.data.campus.TargetKind
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.screens.subpage.CampusExamSub
import com.fenranix.app.ui.screens.subpage.CampusLibSub
import com.fenranix.app.ui.screens.subpage.CampusScoreSub
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.adminOnServer
import com.fenranix.app.ui.state.awaitState
import com.fenranix.app.ui.theme.FusioneeirTheme
import com.fenranix.app.ui.theme.Palette
import com.fenranix.stub.server.startStubServer
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 教务与图书馆抓取：按页面上的同步按钮发起授权，再从页面结果回到 App 的那一步（JsResultBridge 派给 onAuthResult）
 * 送入与各目标 extractJs 同形的 JSON。Robolectric 的 WebView 不跑页面脚本。
 */
@RunWith(RobolectricTestRunner::class)
class CampusScrapeJobsTest {
    /**
     * Order 0 places the host rule outside the compose rule at order 1, so it wraps the whole
     * lifetime of the composition.
     */
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, so newFolder is called only inside a running test, after TemporaryFolder has created
     * its root.
     */
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }
    /**
     * If a test never touched server, reading it here starts it and then stops it at once.
     */
    @After fun stop() = server.stop()

    /** 点 [button] 发起 [kind] 的授权；空结果让用户接手（请求留着），再送 [json]。 */
    private fun AppViewModel.scrape(button: String, kind: TargetKind, json: String) {
        compose.onNodeWithText(button).performClick()
        // Waits until the view model has opened an auth request of exactly this kind before
        // answering it.
        awaitState("auth $kind") { it.authRequest?.kind == kind }
        onAuthResult(kind, "[]")
        assertTrue(state.value.authRequest!!.revealed)
        // Only this second answer carries rows, so everything the tests check comes from it.
        onAuthResult(kind, json)
    }

    @Test fun scrapedGradesShowByTermWithGpa() {
        val vm = adminOnServer(server.baseUrl)
        compose.setContent { FusioneeirTheme(false, Palette.INDIGO) { CampusScoreSub(vm) } }
        vm.scrape("从教务同步成绩", TargetKind.GRADES, """[
            {"term":"2024-2025-1","termCode":"2024-2025-1","course":"高等数学","code":"BASC1001","score":"92","credits":4,"gpa":4.0,"numeric":true},
            {"term":"2024-2025-1","termCode":"2024-2025-1","course":"大学物理","code":"PHYS1003","score":"良好","credits":2,"gpa":3.0,"numeric":false},
            {"term":"2024-2025-2","termCode":"2024-2025-2","course":"数据结构","code":"COMP2002","score":"","credits":3,"gpa":0,"numeric":true}
        ]""")
        // Waiting on the state first and then for idle lets the page recompose with all three rows
        // before positions are read.
        vm.awaitState("grades") { it.grades.size == 3 }
        compose.waitForIdle()
        // 新学期在前
        val second = compose.onNodeWithText("2024-2025学年 第二学期").fetchSemanticsNode().positionInRoot.y
        val first = compose.onNodeWithText("2024-2025学年 第一学期").fetchSemanticsNode().positionInRoot.y
        assertTrue(second < first)
        // A non-numeric score is shown as its text.
        compose.onNodeWithText("良好").assertExists()
        // (4 × 4.0 + 2 × 3.0) / 6，未出成绩的数据结构不计：总 GPA 与第一学期相同，第二学期不显示
        compose.onAllNodesWithText("GPA 3.67").assertCountEquals(2)
        // The count includes the ungraded course: three rows and 4 + 2 + 3 = 9 credits.
        compose.onNodeWithText("3 门 · 9 学分").assertExists()
    }

    @Test fun scrapedExamsBecomeExamEvents() {
        val vm = adminOnServer(server.baseUrl)
        compose.setContent { FusioneeirTheme(false, Palette.INDIGO) { CampusExamSub(vm) } }
        // Both dates lie ahead, and the nearer exam is 20 days out against 30 for the other.
        val later = LocalDate.now().plusDays(30)
        val sooner = LocalDate.now().plusDays(20)
        vm.scrape("从教务同步考试安排", TargetKind.EXAMS, """[
            {"course":"高等数学","term":"2026-2027-1","time":"$later 08:30-10:30","location":"主楼A-101","teacher":"张三","seat":"12","done":false},
            {"course":"大学物理","term":"2026-2027-1","time":"$sooner 14:00-16:00","location":"东2-201","teacher":"王五","seat":"","done":false}
        ]""")
        // Imported exams are found by the exam-self- id prefix, so the wait ignores any other
        // events.
        vm.awaitState("exam events") { s -> s.data.events.count { it.id.startsWith("exam-self-") } == 2 }
        val math = vm.state.value.data.events.first { it.title == "高等数学" && it.eventType == "exam" }
        // One time range becomes two timeline points on the same day, the start and the end.
        assertEquals(listOf("$later 08:30", "$later 10:30"), math.timeline.map { it.time })
        // The seat number is joined onto the location.
        assertEquals("主楼A-101 · 座位12", math.location)
        compose.waitForIdle()
        compose.onNodeWithText("待考 · 2 场").assertExists()
        // The exam 20 days out sits above the one 30 days out, so the list runs soonest first.
        val physics = compose.onNodeWithText("大学物理").fetchSemanticsNode().positionInRoot.y
        assertTrue(physics < compose.onNodeWithText("高等数学").fetchSemanticsNode().positionInRoot.y)
    }

    @Test fun scrapedSeatsReachTheLibraryPageAndTheServer() {
        val vm = adminOnServer(server.baseUrl)
        compose.setContent { FusioneeirTheme(false, Palette.INDIGO) { CampusLibSub(vm) } }
        // 先是服务器种子里的三个区
        compose.waitUntil(15_000) { compose.onAllNodesWithText("3 个区域").fetchSemanticsNodes().isNotEmpty() }
        vm.scrape("登录刷新", TargetKind.LIBRARY_SEATS, """[
            {"name":"一层阅览室","free":50,"total":120,"lonely":20,"occupied":{"A1":true,"A2":false}},
            {"name":"四层自习区","free":8,"total":60,"lonely":-1,"occupied":{}}
        ]""")
        // The scraped list replaces the seeded areas instead of adding to them, so two areas are
        // left.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("2 个区域").fetchSemanticsNodes().isNotEmpty() }
        // Free and total seats are summed across areas: 50 + 8 = 58 and 120 + 60 = 180.
        compose.onNodeWithText("58 / 180").assertExists()
        val onServer = runBlocking {
            val api = FenranixApi()
            var lib = api.library(server.baseUrl, "yunlu")
            val end = System.currentTimeMillis() + 15_000
            // Polls the library endpoint every 100 ms for up to 15 seconds until it reports two
            // areas, then returns the last answer either way.
            while (lib.areas.size != 2 && System.currentTimeMillis() < end) { Thread.sleep(100); lib = api.library(server.baseUrl, "yunlu") }
            lib
        }
        // Area order and free counts match the scraped JSON.
        assertEquals(listOf("一层阅览室" to 50, "四层自习区" to 8), onServer.areas.map { it.name to it.free })
        // The per-seat map reaches the server unchanged, including seats marked false.
        assertEquals(mapOf("A1" to true, "A2" to false), onServer.areas[0].occupied)
    }
}
