package com.fenranix.app.ui.state

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.fenranix.stub.server.startStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs that go through the app's backend, here the stand-in server on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server by lazy { startStubServer(0, tmp.newFolder("blobs")) }

    @After fun stop() = server.stop()

    @Test fun loginOnTheServerLoadsItsData() {
        val vm = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.awaitState("boot") { it.booted }
        vm.setServerUrl(server.baseUrl)
        vm.setServerEnabled(true)

        vm.login("13900000000", "wrong")
        vm.awaitState("refusal") { it.toast != null }
        assertEquals(AuthStage.LOGIN, vm.state.value.authStage)

        vm.login("13900000000", "Admin@2026")
        vm.awaitState("server data") { it.authStage == AuthStage.APP && it.dataSource == "server" }
        assertEquals(MainPage.ADMIN, vm.state.value.activePage)
        // the server's seed holds two schools, the local sample data four
        assertEquals(listOf("yunlu", "jiang"), vm.state.value.data.schools.map { it.id })
    }
}
