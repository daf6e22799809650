/*
 * Checks two profile jobs against a server from startStubServer, signed in as the seeded admin.
 * One edits the account fields on SetAccountSub, reads them back from the server, then imports an
 * avatar. The other redeems an activation code on UpgradeCheckoutSub, first with success and then
 * refused as already used. Each test sets a single sub-page as the content and waits on the
 * server, the screen or the view model's state in turn.
 */
package com.fenranix.app.ui.screens.profile

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.screens.subpage.SetAccountSub
import com.fenranix.app.ui.screens.subpage.UpgradeCheckoutSub
import com.fenranix.app.ui.state.adminOnServer
import com.fenranix.app.ui.state.awaitState
import com.fenranix.app.ui.theme.FusioneeirTheme
import com.fenranix.app.ui.theme.Palette
import com.fenranix.stub.server.startStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.time.Duration
import javax.imageio.ImageIO

/** The account and membership jobs against the stand-in server, as the seeded admin. */
@RunWith(RobolectricTestRunner::class)
class AccountAndMembershipTest {
    /**
     * Order 0 makes this rule the outer one around the compose rule; TemporaryFolder is unordered.
     */
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, so the temp folder exists when the server first starts inside a test.
     */
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }

    @After fun stop() = server.stop()

    @Test fun accountFieldsSavedAndReadBackFromServer() {
        val vm = adminOnServer(server.baseUrl)
        // The id is read right after sign-in and is what the server lookup below uses.
        val id = vm.state.value.user!!.id
        compose.setContent { FusioneeirTheme(false, Palette.INDIGO) { SetAccountSub(vm) } }
        // Fields are found by content description and replaced whole, so any earlier value does
        // not matter.
        compose.onNodeWithContentDescription("学号").performScrollTo().performTextReplacement("2024001")
        compose.onNodeWithContentDescription("专业").performScrollTo().performTextReplacement("软件工程")
        // the year keeps its digits only
        compose.onNodeWithContentDescription("入学年份").performScrollTo().performTextReplacement("20x24")
        compose.onNodeWithText("保存").performScrollTo().performClick()

        // Polls for up to 15 s. Each pass loads the profile from the server; once the student
        // number has arrived it checks the other two fields, otherwise it advances the main looper
        // by 100 ms so the save can run.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            val p = runBlocking { vm.loadUserProfile(id) }
            if (p != null && p.studentNo == "2024001") {
                assertEquals("软件工程", p.major)
                // The typed 20x24 must reach the server as 2024, with the non-digit dropped.
                assertEquals(2024, p.enrollmentYears)
                break
            }
            if (System.currentTimeMillis() > end) fail("the server never got the edited profile: $p")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        // An imported avatar (the picker's callback hands its Uri on) is drawn in place of the initial.
        val initial = vm.state.value.profile.initial
        // The initial is shown as text while no avatar is set, so its disappearance marks the
        // image as drawn.
        compose.onNodeWithText(initial).assertExists()
        val png = tmp.newFile("avatar.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        vm.importAvatar(Uri.fromFile(png))
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(initial)).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun activationCodeRedeemedOnCheckoutOnce() {
        val vm = adminOnServer(server.baseUrl)
        // awaitState below expects exactly two codes in local state from this call.
        vm.createActivationCodes("plus", 3, 2, "test")
        vm.awaitState("codes") { it.data.activationCodes.size == 2 }
        val code = vm.state.value.data.activationCodes.first().code
        compose.setContent { FusioneeirTheme(false, Palette.INDIGO) { UpgradeCheckoutSub(vm, "plus") } }

        val before = System.currentTimeMillis()
        // The code is typed with a space on each side, so the redeem must succeed on the
        // surrounding-space-free code.
        compose.onNode(hasSetTextAction()).performTextInput(" $code ")
        compose.onNodeWithText("兑换").performScrollTo().performClick()
        // the page's feedback ends the redeem; the profile may hear of the tier from the server sooner
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("已开通", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val plus = vm.state.value.profile.tierExpiries.getValue("plus")
        // The plus expiry must lie more than 80 days past the moment before redeeming: 80 × 24 ×
        // 3600 × 1000 = 6,912,000,000 ms, which needs the Long 80L because it is beyond Int's
        // range.
        assertTrue(plus > before + 80L * 24 * 3600 * 1000)
        compose.onNodeWithText("已开通", substring = true).assertExists()

        // The same code is redeemed a second time; the page must report it as used and leave the
        // expiry unchanged.
        compose.onNodeWithText("兑换").performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("激活码已被使用")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(plus, vm.state.value.profile.tierExpiries.getValue("plus"))
    }
}
