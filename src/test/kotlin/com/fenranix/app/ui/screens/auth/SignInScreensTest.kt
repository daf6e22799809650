/*
 * Drives the login, registration and onboarding screens with a real AppViewModel, either against a
 * stub server or with the server turned off. booted() creates the view model, clears any session
 * left in the shared stores, points it at the server and shows the screen for the current auth
 * stage. Each test then moves through the stages as the view model changes them. Codes sent by SMS
 * or e-mail are read from the server's lastCode, and captchas are answered from the text the
 * dialog shows.
 */
package com.fenranix.app.ui.screens.auth

import android.app.Application
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.LoginRequest
import com.fenranix.app.ui.ComposeHostRule
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.AuthStage
import com.fenranix.app.ui.state.MainPage
import com.fenranix.app.ui.state.awaitState
import com.fenranix.app.ui.theme.FusioneeirTheme
import com.fenranix.app.ui.theme.Palette
import com.fenranix.stub.server.startStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sign-in jobs through the auth screens, switched by the stage as AppRoot does, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
// tall enough for each whole form; a wider one than the default 320dp hangs a Dialog with a text field (robolectric#8460)
@Config(qualifiers = "h1400dp")
class SignInScreensTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Each test runs on a new instance and so gets a new server, which means settings such as the
     * captcha type must be set again in every test that needs them.
     */
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }

    @After fun stop() = server.stop()

    private fun booted(serverOn: Boolean = true) =
        AppViewModel(ApplicationProvider.getApplicationContext<Application>()).apply {
            awaitState("boot") { it.booted }
            // a session an earlier test of this class left in the shared stores
            if (state.value.authStage != AuthStage.LOGIN) logout()
            // Offline, the server URL is left as it was and only the enabled flag is turned off.
            if (serverOn) setServerUrl(server.baseUrl)
            setServerEnabled(serverOn)
            // The content follows authStage from the collected state, so a stage change swaps the
            // screen without the test setting content again. The app stage shows only a marker
            // text.
            compose.setContent {
                val state by state.collectAsState()
                FusioneeirTheme(false, Palette.INDIGO) {
                    when (state.authStage) {
                        AuthStage.LOGIN -> LoginScreen(this)
                        AuthStage.REGISTER -> RegisterScreen(this)
                        AuthStage.ONBOARDING -> OnboardingFlow(this)
                        AuthStage.APP -> Text("APP")
                    }
                }
            }
        }

    /** The text fields of the screen shown, in their order on it. */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    /**
     * There is no waitForIdle here, because the next finder synchronizes with composition on its
     * own.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The server's admin switches it to the character captcha. */
    private fun charCaptcha() = runBlocking {
        // A fresh client logged in as the seeded admin sets captcha_type on the server. Tests call
        // this before booted() so the view model meets the character captcha.
        val api = FenranixApi()
        api.setAuthToken(api.login(server.baseUrl, LoginRequest(phone = ADMIN, password = "Admin@2026")).token)
        api.putAdminConfig(server.baseUrl, mapOf("captcha_type" to "char"))
    }

    /** Reads the captcha dialog's characters and answers them. */
    private fun solveCaptcha(vm: AppViewModel) {
        vm.awaitState("captcha") { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        // Takes every text under the dialog and keeps the one-character ones, in semantics order,
        // as the captcha's characters. Longer texts such as titles and button labels drop out.
        val chars = compose.onAllNodes(hasAnyAncestor(isDialog())).fetchSemanticsNodes()
            .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } }
            .filter { it.length == 1 }.joinToString("")
        // The dialog's single editable field gets the characters, and the confirm button then
        // submits them.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(chars)
        compose.onNodeWithText("确认").performClick()
    }

    @Test fun passwordLoginReachesTheRolesPage() {
        val vm = booted()
        // the screen names the preset student account, but shows no administrator's password
        compose.onNodeWithText("Admin@2026", substring = true).assertDoesNotExist()
        field(0).performTextInput(ADMIN)
        field(1).performTextInput("wrong")
        click("登录")
        // A wrong password only sets a toast and leaves the stage at LOGIN.
        vm.awaitState("refusal") { it.toast != null }
        assertEquals(AuthStage.LOGIN, vm.state.value.authStage)

        field(1).performTextClearance()
        field(1).performTextInput("Admin@2026")
        click("登录")
        // Waiting until the data source is the server ensures the school list checked below is the
        // server's.
        vm.awaitState("server data") { it.authStage == AuthStage.APP && it.dataSource == "server" }
        compose.onNodeWithText("APP").assertExists()
        // The admin account lands on the admin page.
        assertEquals(MainPage.ADMIN, vm.state.value.activePage)
        // the server's seed holds two schools, the local sample data four
        assertEquals(listOf("yunlu", "jiang"), vm.state.value.data.schools.map { it.id })
    }

    @Test fun smsLoginThroughTheCharCaptcha() {
        charCaptcha()
        val vm = booted()
        click("验证码登录")
        field(0).performTextInput(ADMIN)
        click("获取验证码")
        solveCaptcha(vm)
        // The code is read straight from the server's record of the last code sent to this phone,
        // once the captcha answer has let the server send one.
        vm.awaitState("sms code") { server.lastCode(ADMIN) != null }
        field(1).performTextInput(server.lastCode(ADMIN)!!)
        click("登录")
        vm.awaitState("login") { it.authStage == AuthStage.APP }
        assertEquals(MainPage.ADMIN, vm.state.value.activePage)
    }

    @Test fun registerByPhoneThenOnboardIntoTheApp() {
        charCaptcha()
        val vm = booted()
        val phone = "13700000001"
        click("立即注册")
        field(0).performTextInput("小林")
        field(1).performTextInput(phone)
        click("获取验证码")
        solveCaptcha(vm)
        vm.awaitState("sms code") { server.lastCode(phone) != null }
        field(2).performTextInput(server.lastCode(phone)!!)
        field(3).performTextInput("Secret123")
        // Picks the registration school, and onboarding then starts with that school's id.
        click("江城理工大学")
        click("注册")
        vm.awaitState("onboarding") { it.authStage == AuthStage.ONBOARDING }
        assertEquals("jiang", vm.state.value.school.id)

        field(0).performTextInput("林小雨")
        // Gender and native place on the server profile are derived from this ID number.
        field(1).performTextInput("610102200001011237")
        click("下一步")
        vm.awaitState("real-name check") { it.onboardingStep == 1 }
        // the school e-mail, whose domain picks the school: a wrong code first, then the right one
        val email = "lin@stu.xjtu.edu.cn"
        click("学校邮箱")
        field(0).performTextInput(email)
        click("获取验证码")
        solveCaptcha(vm)
        vm.awaitState("e-mail code") { server.lastCode(email) != null }
        val code = server.lastCode(email)!!
        // Makes a wrong code by raising the last digit by one modulo 10, so it always differs from
        // the real code. For example, a final 9 becomes 0 and a final 4 becomes 5.
        field(1).performTextInput(code.dropLast(1) + (code.last().digitToInt() + 1) % 10)
        click("验证")
        vm.awaitState("refusal") { compose.onAllNodes(hasText("邮箱验证码错误或已过期")).fetchSemanticsNodes().isNotEmpty() }
        field(1).performTextClearance()
        field(1).performTextInput(code)
        click("验证")
        // The right code, entered after the refusal, must still be accepted.
        vm.awaitState("school check") { it.onboardingStep == 2 }
        field(0).performTextInput("2024001")
        click("电子与信息学部")
        click("下一步")
        vm.awaitState("platforms") { it.onboardingStep == 3 }
        click("进入 Fenranix")
        vm.awaitState("app") { it.authStage == AuthStage.APP }

        val api = FenranixApi()
        val me = runBlocking { api.login(server.baseUrl, LoginRequest(phone = phone, password = "Secret123")) }
        api.setAuthToken(me.token)
        // The profile is saved asynchronously, so the test polls the server until the student
        // number arrives.
        vm.awaitState("profile saved") { runBlocking { api.getProfile(server.baseUrl, me.userId) }.studentNo == "2024001" }
        val p = runBlocking { api.getProfile(server.baseUrl, me.userId) }
        // Gender and province come from the ID number, and the school is yunlu, chosen by the
        // e-mail domain over the one picked at registration.
        assertEquals(listOf("林小雨", "男", "陕西省", "yunlu", "电子与信息学部"), listOf(p.name, p.gender, p.nativePlace, p.schoolId, p.college))
        assertTrue(p.realNameVerified && p.schoolVerified)
        // The verified e-mail must match on the server and in the view model.
        assertEquals(email to email, p.email to vm.state.value.profile.email)
    }

    @Test fun screensCatchAShortPasswordAndAMalformedIdOffline() {
        // With the server off, both checks below happen on the device.
        val vm = booted(serverOn = false)
        // startRegister and goAuthStage jump straight to a stage, skipping the steps a user would
        // take.
        vm.startRegister()
        field(1).performTextInput("13700000002")
        field(2).performTextInput("123456")
        // Five characters, one short of the six the message asks for.
        field(3).performTextInput("12345")
        click("注册")
        compose.onNodeWithText("密码至少 6 位").assertExists()
        assertEquals(AuthStage.REGISTER, vm.state.value.authStage)

        // with no server, the ID number's own rule decides the real-name step
        vm.goAuthStage(AuthStage.ONBOARDING)
        field(0).performTextInput("林小雨")
        // The same number as the valid one below except for the birth month digits.
        field(1).performTextInput("610102200013011237")
        click("下一步")
        vm.awaitState("refusal") { compose.onAllNodes(hasText("身份证号格式不正确")).fetchSemanticsNodes().isNotEmpty() }
        // The refusal keeps onboarding at step 0.
        assertEquals(0, vm.state.value.onboardingStep)
        field(1).performTextClearance()
        field(1).performTextInput("610102200001011237")
        click("下一步")
        vm.awaitState("local pass") { it.onboardingStep == 1 }
    }

    /**
     * The seeded admin's phone number, used for login, SMS codes and the captcha setup.
     */
    private companion object { const val ADMIN = "13900000000" }
}
