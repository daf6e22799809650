/*
 * Unit-tests AppViewModel on Robolectric with the server switched off. It covers the offline login
 * with preset accounts and the page each account lands on, the sub-page stack and per-page view
 * choices, and the toast timer, driven by advancing the main looper by set amounts.
 */
package com.fenranix.app.ui.state

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    /** A view model started on local data only: booted, with the server switched off. */
    private fun offlineViewModel(): AppViewModel =
        AppViewModel(ApplicationProvider.getApplicationContext<Application>()).apply {
            // The server is only switched off once boot has finished; this is a private copy of
            // the profile tests' helper.
            awaitState("boot") { it.booted }
            setServerEnabled(false)
        }

    @Test fun offlineLoginAcceptsOnlyPresetAccounts() {
        val vm = offlineViewModel()
        // A wrong password while offline must leave the stage at LOGIN and toast the offline
        // message.
        vm.login("13800000000", "wrong")
        vm.awaitState("toast") { it.toast != null }
        assertEquals(AuthStage.LOGIN, vm.state.value.authStage)
        assertTrue(vm.state.value.toast!!.text.startsWith("未连服务器"))

        // The spaces around the phone number must not stop a preset account from matching.
        vm.login(" 13800000000 ", "TEST_PASSWORD_PLACEHOLDER")
        vm.awaitState("login") { it.authStage == AuthStage.APP }
        // A student lands on STREAM; the admin, below, lands on ADMIN.
        assertEquals(MainPage.STREAM, vm.state.value.activePage)
        assertEquals("test-student", vm.state.value.user!!.id)

        vm.logout()
        vm.awaitState("logout") { it.authStage == AuthStage.LOGIN }
        vm.login("13900000000", "ADMIN_PASSWORD_PLACEHOLDER")
        vm.awaitState("admin login") { it.authStage == AuthStage.APP }
        assertEquals(MainPage.ADMIN, vm.state.value.activePage)
    }

    @Test fun subPagesStackAndViewsArePerPage() {
        val vm = offlineViewModel()
        vm.pushSub("note-detail", "笔记", "n1")
        vm.pushSub("file-preview", "预览", "f1")
        assertEquals(listOf("note-detail", "file-preview"), vm.state.value.subStack.map { it.type })
        vm.popSub()
        assertEquals(listOf("n1"), vm.state.value.subStack.map { it.refId })
        // The third pop finds the stack already empty and must not fail.
        vm.popSub(); vm.popSub()
        assertTrue(vm.state.value.subStack.isEmpty())

        // setView must also close the radial menu opened just before, and leave the other pages'
        // views as they were.
        vm.openLayoutRadial()
        vm.setView(MainPage.NOTES, "list")
        assertEquals("list", vm.state.value.views[MainPage.NOTES])
        assertEquals("stream", vm.state.value.views[MainPage.STREAM])
        assertEquals(RadialMode.NONE, vm.state.value.radial)
    }

    @Test fun aNewerToastIsLeftToItsOwnTimer() {
        val vm = offlineViewModel()
        vm.showToast("已保存", "check")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // The first toast starts at 0 ms and this one at 1500 ms. At 2500 ms this toast must still
        // show, so the first toast's timer has not cleared it. At 3500 ms it must be gone, so its
        // own lifetime lies between 1000 and 2000 ms.
        vm.showToast("已删除", "trash")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals("已删除", vm.state.value.toast?.text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(null, vm.state.value.toast)
    }
}
