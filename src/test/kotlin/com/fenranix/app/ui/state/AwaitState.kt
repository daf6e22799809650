package com.fenranix.app.ui.state

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (and its clock) until [cond] holds for the view model's state. */
internal fun AppViewModel.awaitState(what: String, cond: (AppState) -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!cond(state.value)) {
        // advances the main looper's clock too, so delays on the main dispatcher run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** A view model pointed at the server at [baseUrl], logged in as the seeded admin, with the server's data loaded. */
internal fun adminOnServer(baseUrl: String): AppViewModel =
    AppViewModel(ApplicationProvider.getApplicationContext<Application>()).apply {
        awaitState("boot") { it.booted }
        setServerUrl(baseUrl)
        setServerEnabled(true)
        login("13900000000", "Admin@2026")
        awaitState("login and server data") { it.authStage == AuthStage.APP && it.dataSource == "server" }
    }
