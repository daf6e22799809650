/*
 * Checks two campus-page behaviours against a local server. In the first, a school feature
 * switched off on the server disables its tile. In the second, the campus map lists the server's
 * points and hands one of them to an external map app. Each test composes one screen around a view
 * model from adminOnServer. The first test must wait for the server and then reload data before
 * composing, so the screen sees the changed flag.
 */
package com.fenranix.app.ui.screens.campus

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.screens.subpage.CampusMapSub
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
import org.robolectric.Shadows.shadowOf

/** 校园页：学校关掉的功能砖块不可点；校园导航列出服务器上的地点并交给地图 App。 */
@RunWith(RobolectricTestRunner::class)
class CampusScreenTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }
    @After fun stop() = server.stop()

    @Test fun schoolFeatureTurnedOffDisablesItsTile() {
        val vm = adminOnServer(server.baseUrl)
        vm.setSchoolFeature("yunlu", "map", false)
        runBlocking {
            val api = FenranixApi()
            // Polls the schools list every 100 ms, with no time limit, until the server reports
            // map as false.
            while (api.schools(server.baseUrl).first { it.id == "yunlu" }.features["map"] != false) Thread.sleep(100)
        }
        // Reloading only after the server holds the flag is what brings the new school features
        // into state.
        vm.loadData()
        vm.awaitState("school from the server") { !it.school.features.map }
        compose.setContent { FusioneeirTheme(false, Palette.INDIGO) { CampusScreen(vm, "rich") } }

        // The tiles may lie off screen, so the scrollable list is scrolled until the score tile is
        // present.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("成绩查询"))
        // Clicking the disabled tile must push nothing, as the stack assertion below shows.
        compose.onNodeWithText("校园导航").assertIsNotEnabled().performClick()
        compose.onNodeWithText("成绩查询").performClick()
        assertEquals(listOf("campus-score"), vm.state.value.subStack.map { it.type })
    }

    @Test fun campusMapListsTheServersPointsAndNavigates() {
        val vm = adminOnServer(server.baseUrl)
        compose.setContent { FusioneeirTheme(false, Palette.INDIGO) { CampusMapSub(vm) } }
        // Waits up to 15 seconds for the three points from the server seed.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("地点 · 3").fetchSemanticsNodes().isNotEmpty() }
        listOf("钱学森图书馆", "主楼", "康桥苑餐厅").forEach { compose.onNodeWithText(it).assertExists() }

        // Index 1 is the second point's button, the one whose title appears in the marker checked
        // below.
        compose.onAllNodesWithText("导航")[1].performClick()
        compose.onNodeWithText("腾讯地图").performClick()
        // Robolectric records started activities instead of running them, so the intent sent to
        // the map app is read back here.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals("qqmap", started.data!!.scheme)
        // The marker query carries the point's coordinates, title and address.
        assertEquals("coord:34.2466,108.9838;title:主楼;addr:兴庆校区", started.data!!.getQueryParameter("marker"))
    }
}
