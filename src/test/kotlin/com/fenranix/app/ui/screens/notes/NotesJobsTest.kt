/*
 * Drives the notes page and its sub-pages on a live AppViewModel signed in as the seeded admin
 * against a local server. Each action is checked in state, in the local store and on the server.
 * adminApi gives a second, separate client for reading the server, and store() reopens the view
 * model's LocalStore for the same user. waitFor turns a timed-out wait into a failure that carries
 * a dump of the semantics tree.
 */
package com.fenranix.app.ui.screens.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.fenranix.app.ai.AiPrompts
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.LoginRequest
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.components.AiTaskSheet
import com.fenranix.app.ui.screens.subpage.NoteDetailSub
import com.fenranix.app.ui.screens.subpage.NoteNewSub
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.MainPage
import com.fenranix.app.ui.state.adminOnServer
import com.fenranix.app.ui.state.awaitState
import com.fenranix.app.ui.theme.FusioneeirTheme
import com.fenranix.app.ui.theme.Palette
import com.fenranix.stub.server.startStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The server as the seeded admin sees it, through the app's own client. */
internal fun adminApi(baseUrl: String) = FenranixApi().apply {
    // Logs in with the seeded admin's account and keeps the returned token for later calls;
    // runBlocking holds until the login returns.
    setAuthToken(runBlocking { login(baseUrl, LoginRequest("13900000000", "Admin@2026")) }.token)
}

/** The view model's local store, opened again for its signed-in user. */
internal fun AppViewModel.store() = LocalStore(ApplicationProvider.getApplicationContext()).apply { setUser(state.value.user!!.id) }

/** The notes page and its sub-pages on the real view model against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NotesJobsTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }
    private val api by lazy { adminApi(server.baseUrl) }
    @After fun stop() = server.stop()

    /** The notes page with the note sub-pages and the AI task sheet over it, as SubPageBody and AppShell place them. */
    @Composable
    private fun NotesHost(vm: AppViewModel) {
        val s by vm.state.collectAsState()
        val top = s.subStack.lastOrNull()
        Box(Modifier.fillMaxSize()) {
            when (top?.type) {
                "note-new" -> NoteNewSub(vm)
                "note-detail" -> NoteDetailSub(vm, top.refId)
                else -> NotesScreen(vm, s.views[MainPage.NOTES] ?: "grid")
            }
            // Composed after the page inside the Box, so the sheet is drawn on top of it.
            s.aiTask?.let { AiTaskSheet(vm, it) }
        }
    }

    private fun show(vm: AppViewModel) = compose.setContent { FusioneeirTheme(false, Palette.INDIGO) { NotesHost(vm) } }

    private fun waitFor(what: String, cond: () -> Boolean) =
        try { compose.waitUntil(15_000) { cond() } } catch (e: Throwable) {
            // The semantics tree printed with the failure shows what was on screen when the wait
            // ran out.
            throw AssertionError("timed out waiting for $what\n" + compose.onRoot().printToString(), e)
        }

    /**
     * Returns the first note with that title and throws if there is none.
     */
    private fun noteId(vm: AppViewModel, title: String) = vm.state.value.data.notes.first { it.title == title }.id

    @Test fun notesAreMadeEditedListedAndUploaded() {
        val vm = adminOnServer(server.baseUrl)
        show(vm)

        // An empty note is refused and the page stays open.
        compose.onNodeWithContentDescription("新建笔记").performClick()
        compose.onNodeWithText("保存笔记").performScrollTo().performClick()
        // Saving an empty note shows this toast and leaves note-new on top of the stack.
        assertEquals("先写点内容再保存", vm.state.value.toast?.text)
        assertEquals("note-new", vm.state.value.subStack.last().type)
        vm.popSub()

        for ((title, body, tags) in listOf(
            Triple("高数复习", "第三章 极限\n- [ ] 做习题 3.1\n- [ ] 背公式", "期末 高数"),
            Triple("英语单词", "unit 5 词汇", "英语"),
        )) {
            compose.onNodeWithContentDescription("新建笔记").performClick()
            // The form's text fields in order: title, body, tags.
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput(title)
            fields[1].performTextInput(body)
            fields[2].performTextInput(tags)
            compose.onNodeWithText("保存笔记").performScrollTo().performClick()
            // useUnmergedTree reaches the title inside a row whose semantics are merged.
            compose.onNodeWithText(title, useUnmergedTree = true).assertExists()
        }
        // The tags field splits on spaces, so 期末 高数 gives [期末, 高数].
        assertEquals(listOf("期末", "高数"), vm.state.value.data.notes.first { it.title == "高数复习" }.tags)

        // Open the first note, tick its first todo, upload it; then upload the second.
        val mathId = noteId(vm, "高数复习")
        compose.onNodeWithText("高数复习", useUnmergedTree = true).performClick()
        compose.onNodeWithText("做习题 3.1").performClick()
        waitFor("the ticked todo saved") {
            // Ticking turns the line's - [ ] into - [x] in the saved body, which is read back from
            // the store.
            runBlocking { vm.store().noteById(mathId) }?.body?.contains("- [x] 做习题 3.1") == true
        }
        compose.onNodeWithText("上传到云端").performScrollTo().performClick()
        vm.popSub()
        compose.onNodeWithText("英语单词", useUnmergedTree = true).performClick()
        compose.onNodeWithText("上传到云端").performScrollTo().performClick()

        waitFor("both notes on the server") {
            runBlocking { api.notesSync(server.baseUrl) }.map { it.title }.toSet() == setOf("高数复习", "英语单词")
        }
        waitFor("the todo states on the server") {
            val todos = runBlocking { api.events(server.baseUrl) }.filter { it.eventId.startsWith("note-$mathId-") }
                .associate { it.eventId.substringAfterLast('-') to it.active }
            todos == mapOf("0" to false, "1" to true)
        }
    }

    @Test fun managingListReordersByDragAndDeletes() {
        val vm = adminOnServer(server.baseUrl)
        val mine = listOf("甲", "乙", "丙")
        // Three notes with the tag t; titles are filtered through mine below, so other notes on
        // the server do not affect the checks.
        mine.forEach { vm.addNote(it, "内容 $it", listOf("t")) }
        vm.awaitState("the three notes") { s -> mine.all { t -> s.data.notes.any { it.title == t } } }
        vm.setView(MainPage.NOTES, "list")
        show(vm)
        compose.onNodeWithContentDescription("整理排序").performClick()

        // Long-press 甲's handle (left of its dot and title) and drag it down past half a row.
        val title = compose.onNodeWithText("甲", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val dp = compose.density.density
        compose.onRoot().performTouchInput {
            // Presses 39 dp left of the title's left edge, level with its centre, and holds for
            // 1,000 ms so the press counts as long.
            down(Offset(title.left - 39 * dp, title.center.y))
            advanceEventTime(1_000)
            // Eight moves of 10 dp carry 甲 80 dp down, enough to put it after 乙.
            repeat(8) { moveBy(Offset(0f, 10 * dp)) }
            up()
        }
        waitFor("the new order saved") {
            // The new order is written to the local store asynchronously, so the store is polled
            // before state is checked.
            runBlocking { vm.store().notes() }.map { it.title }.filter { it in mine } == listOf("乙", "甲", "丙")
        }
        assertEquals(listOf("乙", "甲", "丙"), vm.state.value.data.notes.map { it.title }.filter { it in mine })

        // The rightmost button of 丙's row is its delete.
        val row = compose.onNodeWithText("丙", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        // Of all the clickable nodes whose vertical span holds the row's centre, the one with the
        // greatest left edge is the rightmost.
        val trash = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { row.center.y in it.boundsInRoot.top..it.boundsInRoot.bottom }.maxBy { it.boundsInRoot.left }
        compose.onRoot().performTouchInput { click(trash.boundsInRoot.center) }
        // State drops 丙 at once; the server and then the store are checked after it.
        assertEquals(listOf("乙", "甲"), vm.state.value.data.notes.map { it.title }.filter { it in mine })
        waitFor("the server list without 丙") { runBlocking { api.notes(server.baseUrl) }.map { it.title }.filter { it in mine } == listOf("乙", "甲") }
        assertEquals(listOf("乙", "甲"), runBlocking { vm.store().notes() }.map { it.title }.filter { it in mine })
    }

    @Test fun aiOrganiseReplacesTheBodyWithTheModelsReply() {
        val vm = adminOnServer(server.baseUrl)
        // The model list comes from the server, so fx-lite can be selected only once the list has
        // arrived.
        vm.awaitState("the server's models") { s -> s.ai.models.any { it.id == "fx-lite" } }
        vm.selectModel("fx-lite")
        val body = "今天讨论 期末复习安排\n- [ ] 发通知"
        vm.addNote("会议记录", body)
        vm.pushSub("note-detail", "会议记录", noteId(vm, "会议记录"))
        show(vm)

        compose.onNodeWithText("AI 整理 · 替换正文").performScrollTo().performClick()
        // The 替换正文 button is matched only once it is enabled, which the wait takes as the streamed
        // reply being complete.
        waitFor("the reply streamed") { compose.onAllNodes(hasText("替换正文") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("替换正文") and isEnabled()).performClick()

        // The stand-in model answers with the prompt it was sent.
        assertEquals(AiPrompts.noteOrganize(body).trim(), vm.state.value.data.notes.first { it.title == "会议记录" }.body)
        compose.onNodeWithText("已替换《会议记录》正文").assertExists()
    }
}
