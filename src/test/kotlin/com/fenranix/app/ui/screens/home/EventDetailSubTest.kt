/*
 * Deletes an event from its detail page against a local server. It checks the event is gone from
 * the view model's events, from the stream on screen and from the server, while a second event
 * stays.
 */
package com.fenranix.app.ui.screens.home

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.fenranix.app.data.model.TimelinePoint
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.state.adminOnServer
import com.fenranix.app.ui.state.awaitState
import com.fenranix.stub.server.startStubServer
import java.time.LocalDate
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class EventDetailSubTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Port 0 lets the server take any free port. Being lazy, it starts at its first use in a test,
     * after the TemporaryFolder rule has made the blobs folder.
     */
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }

    @After fun stop() = server.stop()

    @Test fun eventDeletedFromItsPageLeavesTheStreamAndTheServer() {
        val vm = adminOnServer(server.baseUrl)
        val day = LocalDate.now().plusDays(1)
        vm.addEvent("周五组会", "metting", listOf(TimelinePoint("开始", "$day 15:00")))
        vm.addEvent("英语角", "lecture", listOf(TimelinePoint("开始", "$day 19:00")))
        // Both events must be on the server before the page is shown, so the later server check
        // can only pass through a deletion.
        awaitServerTitles(server.baseUrl, "both events on the server") { it == setOf("周五组会", "英语角") }
        compose.setContent { StreamHost(vm, "stream") }

        compose.onNodeWithText("周五组会").performClick()
        compose.onNodeWithText("删除事件").performScrollTo().performClick()
        // The deletion also closes the detail page, so the sub stack must be empty as well.
        vm.awaitState("deleted") { s -> s.subStack.isEmpty() && s.data.events.none { it.title == "周五组会" } }
        compose.onNodeWithText("周五组会").assertDoesNotExist()
        compose.onNodeWithText("英语角").assertExists()
        awaitServerTitles(server.baseUrl, "the event gone from the server") { it == setOf("英语角") }
    }
}
