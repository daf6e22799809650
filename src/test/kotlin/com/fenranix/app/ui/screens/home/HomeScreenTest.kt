/*
 * Creates two events through the new-event form against a local server, then checks them in three
 * views of the stream page and finally on the server. The view string is held in a mutableStateOf,
 * so assigning to it recomposes StreamHost in place. The view model's state, including the day
 * picked last, carries over between views.
 */
package com.fenranix.app.ui.screens.home

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.state.adminOnServer
import com.fenranix.app.ui.state.awaitState
import com.fenranix.stub.server.startStubServer
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class HomeScreenTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }

    @After fun stop() = server.stop()

    @Test fun newEventsShowInTheStreamAndOnTheirDaysAndReachTheServer() {
        val vm = adminOnServer(server.baseUrl)
        val view = mutableStateOf("stream")
        compose.setContent { StreamHost(vm, view.value) }
        val today = LocalDate.now()
        // Tomorrow's exam and a meeting the day after, each paired with the type label to pick in
        // the form.
        val made = listOf(Triple("高数期中考试", "考试", today.plusDays(1)), Triple("社团例会", "会议", today.plusDays(2)))

        for ((title, type, day) in made) {
            compose.onNodeWithText("新建事件").performClick()
            compose.onNodeWithText("例如：高数期中考试").performTextInput(title)
            compose.onNodeWithText("待办").performClick()
            compose.onNodeWithText(type).performClick()
            compose.onNodeWithText("2026-05-14 10:00").performTextInput("明天九点")
            // a time it can't read: nothing is saved, the form says how to write it
            compose.onNodeWithText("创建事件").performClick()
            compose.onNodeWithText("「开始」的时间无法识别，请写作 2026-05-14 10:00").assertExists()
            assertTrue(vm.state.value.data.events.none { it.title == title })
            compose.onNodeWithText("明天九点").performTextReplacement("$day 09:00")
            compose.onNodeWithText("创建事件").performClick()
            // A saved event also closes the form, so the wait needs an empty sub stack as well.
            vm.awaitState("event $title") { s -> s.subStack.isEmpty() && s.data.events.any { it.title == title && it.eventType != "todo" } }
        }

        compose.onNodeWithText("明天").assertExists()
        made.forEach { compose.onNodeWithText(it.first).assertExists() }
        // the exam chip keeps the exam alone
        compose.onAllNodesWithText("考试").onFirst().performClick()
        compose.onNodeWithText("高数期中考试").assertExists()
        compose.onNodeWithText("社团例会").assertDoesNotExist()

        view.value = "week"
        for ((title, _, day) in made) {
            // If the day has no cell in the week shown, the next week is opened first. For
            // example, from a Saturday the day after tomorrow is a Monday, which may fall in the
            // following week.
            if (compose.onAllNodesWithContentDescription(dayCell(day)).fetchSemanticsNodes().isEmpty())
                compose.onNodeWithText("下周 ›").performClick()
            compose.onNodeWithContentDescription(dayCell(day)).performClick()
            compose.onNodeWithText(title).assertExists()
            // Only the picked day's event is listed, so the other title must be absent.
            compose.onNodeWithText(made.first { it.first != title }.first).assertDoesNotExist()
        }

        // the month calendar keeps the day picked last
        view.value = "calendar"
        compose.onNodeWithText(made[1].first).assertExists()
        compose.onNodeWithText(made[0].first).assertDoesNotExist()

        // syncNow pushes the local events, and the server is then polled for exactly the two
        // titles.
        vm.syncNow()
        awaitServerTitles(server.baseUrl, "both events on the server") { it == made.map { m -> m.first }.toSet() }
    }
}
