package com.fenranix.app.ui.state

import com.fenranix.stub.server.startStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Activation codes against the stand-in server: the admin makes them, a redeem moves the tier's expiry, once. */
@RunWith(RobolectricTestRunner::class)
class MembershipJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }

    @After fun stop() = server.stop()

    @Test fun activationCodeRedeemsOnce() {
        val vm = adminOnServer(server.baseUrl)

        vm.createActivationCodes("plus", 3, 2, "test")
        vm.awaitState("codes") { it.data.activationCodes.size == 2 }
        val code = vm.state.value.data.activationCodes.first().code

        val before = System.currentTimeMillis()
        val first = runBlocking { vm.redeemCode(code) }
        assertTrue(first.message, first.ok)
        val plus = vm.state.value.profile.tierExpiries.getValue("plus")
        assertTrue(plus > before + 80L * 24 * 3600 * 1000)

        val again = runBlocking { vm.redeemCode(code) }
        assertFalse(again.ok)
        assertEquals(plus, vm.state.value.profile.tierExpiries.getValue("plus"))
    }
}
