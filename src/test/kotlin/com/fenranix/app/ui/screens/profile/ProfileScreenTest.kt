/*
 * Tests ProfileScreen and AdvancedSub on a view model with the server turned off, and holds two
 * helpers that SettingsSubsTest also uses, offlineViewModel and switchBeside. One test logs out
 * from the profile page. The other changes the palette and hides a tab, then boots a second
 * AppViewModel on the same application to check that both settings are kept.
 */
package com.fenranix.app.ui.screens.profile

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.screens.subpage.AdvancedSub
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.AuthStage
import com.fenranix.app.ui.state.awaitState
import com.fenranix.app.ui.theme.FusioneeirTheme
import com.fenranix.app.ui.theme.Palette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A view model on local data only, booted and with the server switched off. */
internal fun offlineViewModel(): AppViewModel =
    AppViewModel(ApplicationProvider.getApplicationContext<Application>()).apply {
        // The server is only switched off once boot has finished.
        awaitState("boot") { it.booted }
        setServerEnabled(false)
    }

/** The switch on the same row as the text [label] (rows hold no semantics of their own). */
internal fun ComposeContentTestRule.switchBeside(label: String): SemanticsNodeInteraction {
    // Scrolls first so the label is laid out and its bounds can be compared.
    onNodeWithText(label).performScrollTo()
    val row = onNodeWithText(label).fetchSemanticsNode().boundsInRoot
    // Takes the first toggleable node whose vertical centre falls within the label's top-to-bottom
    // band; for example, a label spanning y 200..248 picks a switch centred at y 224. first throws
    // if no switch lies in that band.
    val id = onAllNodes(isToggleable()).fetchSemanticsNodes().first { it.boundsInRoot.center.y in row.top..row.bottom }.id
    // Matching by node id keeps pointing at this one switch after its state changes.
    return onNode(SemanticsMatcher("switch beside $label") { it.id == id })
}

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    /**
     * Order 0 makes this rule the outer one around the compose rule.
     */
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun logOutReturnsToLogin() {
        val vm = offlineViewModel()
        // With the server off, only a preset local account can log in.
        vm.login("13800000000", "TEST_PASSWORD_PLACEHOLDER")
        vm.awaitState("login") { it.authStage == AuthStage.APP }
        var closed = false
        // The close callback is recorded to check that logging out calls it.
        compose.setContent { FusioneeirTheme(false, Palette.INDIGO) { ProfileScreen(vm) { closed = true } } }

        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        vm.awaitState("logout") { it.authStage == AuthStage.LOGIN }
        assertTrue(closed)
        // Logging out clears the user as well as moving the stage back to LOGIN.
        assertEquals(null, vm.state.value.user)
    }

    @Test fun paletteAndHiddenTabKeptAcrossNewViewModel() {
        val vm = offlineViewModel()
        // the profile page, or the advanced page once it is pushed from there
        compose.setContent {
            val s by vm.state.collectAsState()
            FusioneeirTheme(s.darkMode, s.palette) {
                if (s.subStack.lastOrNull()?.type == "advanced") AdvancedSub(vm) else ProfileScreen(vm) {}
            }
        }
        compose.onNodeWithText("珊瑚").performScrollTo().performClick()
        compose.onNodeWithText("高级设置").performScrollTo().performClick()
        // Hides the tab whose row is labelled 文件, which the later checks find as the id files.
        compose.switchBeside("文件").performClick()
        // Lets the clicks' state changes settle before the palette is read.
        compose.waitForIdle()
        assertEquals(Palette.CORAL, vm.state.value.palette)

        // A fresh view model on the same application must boot with the coral palette and files
        // hidden, so both settings outlive the first instance.
        val again = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
        again.awaitState("boot") { it.booted }
        assertEquals(Palette.CORAL, again.state.value.palette)
        assertEquals(setOf("files"), again.state.value.settings.hiddenTabs)
        assertFalse("files" in again.state.value.settings.visibleTabIds())
    }
}
