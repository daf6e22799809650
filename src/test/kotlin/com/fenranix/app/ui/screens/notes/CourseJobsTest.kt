/*
 * Puts two courses on a local server, loads them into the view model, and then plays one from its
 * detail page. The composed content swaps CourseDetailScreen for CoursePlaySub whenever a
 * course-play page is on top of the sub stack. Starting and leaving play are therefore both driven
 * through subStack.
 */
package com.fenranix.app.ui.screens.notes

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenranix.app.data.remote.CourseDto
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.screens.subpage.CoursePlaySub
import com.fenranix.app.ui.state.MediaKind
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

/** A course from the server: its detail page, then play, with the position kept across visits. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CourseJobsTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }
    @After fun stop() = server.stop()

    @Test fun courseFromServerPlaysAndKeepsItsPosition() {
        val vm = adminOnServer(server.baseUrl)
        // The timetable as a sync pushes it: courses with their online class ids.
        runBlocking {
            adminApi(server.baseUrl).putCourses(server.baseUrl, listOf(
                CourseDto("c-math", "高等数学", "王老师", 4.0, "周一 1-2 节", classId = "9001"),
                CourseDto("c-eng", "大学英语", "李老师", 2.0, classId = "9002"),
            ))
        }
        vm.loadData()
        // The online courses are derived from the server's courses and keep their order: 9001,
        // then 9002.
        vm.awaitState("the online courses derived from the server's courses") { s -> s.data.onlineCourses.map { it.classId } == listOf("9001", "9002") }

        compose.setContent {
            FusioneeirTheme(false, Palette.INDIGO) {
                val s by vm.state.collectAsState()
                val top = s.subStack.lastOrNull()
                if (top?.type == "course-play") CoursePlaySub(top.refId, vm) else CourseDetailScreen(vm, "c-math")
            }
        }
        // The teacher and the credits come from the pushed CourseDto, with the credits shown to
        // one decimal place.
        compose.onNodeWithText("王老师 · 4.0 学分").assertExists()
        compose.onNodeWithText("开始学习").performClick()
        assertEquals(MediaKind.COURSE to "c-math", vm.state.value.nowPlaying.let { it.kind to it.mediaId })
        compose.onNodeWithText("已学 0:00").assertExists()

        // The compose clock drives playback time, so 5,000 ms shows as 0:05.
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithText("已学 0:05").assertExists()
        vm.popSub()
        // Leaving play saves the position asynchronously, so it is polled for up to 15 s; the
        // course that was not played stays at 0.
        compose.waitUntil(15_000) { vm.coursePosition("c-math") == 5 }
        assertEquals(5, vm.state.value.data.onlineCourses.first { it.id == "c-math" }.at)
        assertEquals(0, vm.coursePosition("c-eng"))

        // Back on the course, the position is where it was left.
        compose.onNodeWithText("继续学习").performClick()
        compose.onNodeWithText("已学 0:05").assertExists()
    }
}
