/*
 * Tests three settings sub-pages on a view model from offlineViewModel: notifications with the
 * do-not-disturb window, the interface language, and the advanced page's server address and
 * connection test. The notification settings are also checked in a second AppViewModel booted
 * afterwards. Only the last test starts the server.
 */
package com.fenranix.app.ui.screens.profile

import android.app.Application
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.screens.subpage.AdvancedSub
import com.fenranix.app.ui.screens.subpage.SetLanguageSub
import com.fenranix.app.ui.screens.subpage.SetNotifySub
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.ServerProbe
import com.fenranix.app.ui.state.awaitState
import com.fenranix.app.ui.theme.FusioneeirTheme
import com.fenranix.app.ui.theme.Palette
import com.fenranix.stub.server.startStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsSubsTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }
    private var started = false

    @After fun stop() { if (started) server.stop() }

    /**
     * Sets the newest TimePickerDialog and confirms it, then runs the main looper so the confirm
     * takes effect before the next dialog is read.
     */
    private fun pickTime(h: Int, m: Int) {
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(h, m)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun notifySettingAndDndWindowKept() {
        val vm = offlineViewModel()
        compose.setContent { FusioneeirTheme(false, Palette.INDIGO) { SetNotifySub(vm) } }
        // After this toggle notifyMarket must read true.
        compose.switchBeside("集市消息").performClick()
        compose.onNodeWithText("勿扰时间").performScrollTo().performClick()
        // Two dialogs open in turn: the first sets the window's start and the second its end.
        pickTime(22, 30)
        pickTime(6, 45)
        // A window from 22:30 to 06:45 crosses midnight and must be shown as entered.
        compose.onNodeWithText("22:30 - 06:45").assertIsDisplayed()

        // A second view model booted afterwards must read the same settings.
        val again = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
        again.awaitState("boot") { it.booted }
        val s = again.state.value.settings
        assertTrue(s.notifyMarket)
        assertEquals("22:30" to "06:45", s.dndStart to s.dndEnd)
    }

    @Test fun languageSwitchesToAnotherAssetsStrings() {
        val vm = offlineViewModel()
        compose.setContent { FusioneeirTheme(false, Palette.INDIGO) { SetLanguageSub(vm) } }
        compose.onNodeWithText("界面语言").assertIsDisplayed()
        compose.onNodeWithText("默认").assertIsDisplayed()

        // Choosing English must change the page's own labels at once and store the locale as en.
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("Display language").assertIsDisplayed()
        compose.onNodeWithText("Default").assertIsDisplayed()
        assertEquals("en", vm.state.value.settings.locale)
    }

    @Test fun serverUrlSetAndConnectionTested() {
        started = true
        val vm = offlineViewModel()
        compose.setContent { FusioneeirTheme(false, Palette.INDIGO) { AdvancedSub(vm) } }
        // The page has a single text field, which takes the address.
        compose.onNode(hasSetTextAction()).performTextReplacement(server.baseUrl)
        compose.onNodeWithText("保存").performClick()
        // The saved address must show in serverConfig at once, before any connection test.
        assertEquals(server.baseUrl, vm.state.value.serverConfig.baseUrl)

        compose.onNodeWithText("测试连接").performClick()
        // The probe leaves TESTING when the health check ends, in success or failure; the text
        // below tells which.
        vm.awaitState("health") { it.serverConfig.probe != ServerProbe.TESTING }
        compose.onNodeWithText("连接成功 · fenranix-stub v0.1").assertIsDisplayed()
        // the stand-in's seed holds two schools
        compose.onNodeWithText("学校 2", substring = true).assertIsDisplayed()
    }
}
