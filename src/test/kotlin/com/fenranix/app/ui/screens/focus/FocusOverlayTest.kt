/*
 * Exercises the focus overlay on a live AppViewModel under Robolectric, signed in offline. openOn
 * boots the view model, switches the server off, logs in, and opens the radial menu and then one
 * tool. Only after that does it compose FocusOverlay, which stays shown while state.focusTool is
 * set. Each test acts through on-screen text and then checks what the action left behind: records
 * in the stores opened under "test-student", the statistics, posted notifications, and the player
 * in PlaybackService's media session.
 */
package com.fenranix.app.ui.screens.focus

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.fenranix.app.data.local.FocusPrefsStore
import com.fenranix.app.data.local.FocusStore
import com.fenranix.app.data.media.PlaybackService
import com.fenranix.app.data.media.noiseRawResId
import com.fenranix.app.data.media.noiseTypeOf
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.AuthStage
import com.fenranix.app.ui.state.FocusTool
import com.fenranix.app.ui.state.MediaKind
import com.fenranix.app.ui.state.awaitState
import com.fenranix.app.ui.theme.FusioneeirTheme
import com.fenranix.app.ui.theme.Palette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The focus tools through FocusOverlay, opened as the radial menu opens them, for the offline preset student. */
@RunWith(RobolectricTestRunner::class)
class FocusOverlayTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so it is in place before the composition is
     * created and stays until after it is torn down.
     */
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Each step waits on the one before it: login is sent only once boot has finished, and the
     * radial menu is opened before the tool. The content is set last, so the first frame already
     * has the tool open.
     */
    private fun openOn(tool: FocusTool): AppViewModel = AppViewModel(app).apply {
        awaitState("boot") { it.booted }
        setServerEnabled(false)
        login("13800000000", "TEST_PASSWORD_PLACEHOLDER")
        awaitState("login") { it.authStage == AuthStage.APP }
        openFocusRadial()
        openFocusTool(tool)
        val vm = this
        compose.setContent {
            FusioneeirTheme(false, Palette.INDIGO) {
                // Collecting the state recomposes on every change; while focusTool is null nothing
                // is shown, and the close callback clears it through closeFocusTool.
                vm.state.collectAsState().value.focusTool?.let { FocusOverlay(vm, it) { vm.closeFocusTool() } }
            }
        }
    }

    @Test fun pomodoroRunToItsEndIsRecordedAndCounted() {
        val vm = openOn(FocusTool.POMODORO)
        compose.onNodeWithText("25:00").assertExists()
        compose.onNodeWithText("开始").performClick()
        // The compose main clock drives the countdown: 25 × 60,000 + 1,000 = 1,501,000 ms takes it
        // one second past the end of the 25-minute run.
        compose.mainClock.advanceTimeBy(25 * 60_000L + 1_000L)

        // The break follows, and the session is in the user's FocusStore and its statistics.
        compose.onNodeWithText("05:00").assertExists()
        val sessions = FocusStore(app, "test-student").all()
        assertEquals(listOf("pomodoro" to 1500), sessions.map { it.kind to it.durationSec })
        assertEquals(1, vm.focusStats().todayPomodoros)
        compose.onNodeWithText("25 分钟").assertExists()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("番茄钟完成", shadowOf(nm).allNotifications.single().extras.getString("android.title"))
    }

    @Test fun timerPresetIsAddedAndRemoved() {
        // The student's own presets come in with the login.
        FocusPrefsStore(app, "test-student").add(90 * 60)
        val vm = openOn(FocusTool.TIMER)
        vm.awaitState("presets loaded") { it.timerPresets == listOf(5400) }
        // The boot's and the login's loads each publish the presets a few IO hops after reading them; both are let
        // finish, so neither lands after the add below with the list it read before it.
        val settled = System.currentTimeMillis() + 1_500
        // The predicate stays false until the wall clock passes settled, so the wait lasts at
        // least 1.5 s and still needs the list to be [5400] when it ends.
        vm.awaitState("the loads to finish") { System.currentTimeMillis() > settled && it.timerPresets == listOf(5400) }
        compose.onNodeWithText("＋ 自定义").performClick()
        compose.onNodeWithText("添加").performClick()
        // The add with untouched input gives 1500 s (25 minutes), and the list puts it ahead of
        // 5400; the store must hold the same order.
        vm.awaitState("preset added") { it.timerPresets == listOf(1500, 5400) }
        assertEquals(listOf(1500, 5400), FocusPrefsStore(app, "test-student").presets())
        compose.onNodeWithText("25:00").assertExists()

        // A long press on a preset chip removes it; both the store and the screen are checked, and
        // the 90-minute chip must remain.
        compose.onNodeWithText("25 分钟").performTouchInput { longClick() }
        vm.awaitState("preset removed") { it.timerPresets == listOf(5400) }
        assertEquals(listOf(5400), FocusPrefsStore(app, "test-student").presets())
        compose.onNodeWithText("25 分钟").assertDoesNotExist()
        compose.onNodeWithText("90 分钟").assertExists()
    }

    @Test fun noiseStartsAndStopsFromTheOverlay() {
        // Robolectric binds no service by itself: the controller gets PlaybackService's own binder.
        val service = Robolectric.setupService(PlaybackService::class.java)
        val cn = ComponentName(app, PlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(cn, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)))

        val vm = openOn(FocusTool.POMODORO)
        compose.onNodeWithText("白噪音").performClick()
        vm.awaitState("noise tab") { it.focusTool == FocusTool.NOISE }

        compose.onNodeWithText("雨声").performClick()
        // This is read straight after the click, with no wait, so the click itself must have set
        // nowPlaying to kind NOISE and media id rain.
        val playing = vm.state.value.nowPlaying
        assertEquals(MediaKind.NOISE to "rain", playing.kind to playing.mediaId)
        assertTrue(playing.isPlaying)
        compose.onNodeWithText("正在播放 · 雨声").assertExists()
        // The service's player gets the bundled raw file under the noise's id, looping.
        vm.awaitState("player") { service.sessions.singleOrNull()?.player?.currentMediaItem?.mediaId == "rain" }
        val player = service.sessions.single().player
        assertEquals("android.resource://${app.packageName}/raw/noise_rain", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        // The raw file opens and plays under the host.
        vm.awaitState("player ready") { player.playerError != null || player.playbackState == Player.STATE_READY }
        assertNull(player.playerError)
        assertNotEquals(0, noiseRawResId(app, noiseTypeOf("rain")!!))

        compose.onNodeWithText("停止播放").performClick()
        assertFalse(vm.state.value.nowPlaying.active)
        compose.onNodeWithText("正在播放 · 雨声").assertDoesNotExist()
        // Stopping clears active at once, while the player drops its items afterwards, hence the
        // poll on mediaItemCount.
        vm.awaitState("player stopped") { player.mediaItemCount == 0 }
    }
}
