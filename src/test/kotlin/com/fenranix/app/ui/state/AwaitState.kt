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

/** A view model pointed at the server at [baseUrl], logged in as the seeded admin, with the login's server load done. */
internal fun adminOnServer(baseUrl: String): AppViewModel =
    AppViewModel(ApplicationProvider.getApplicationContext<Application>()).apply {
        awaitState("boot") { it.booted }
        setServerUrl(baseUrl)
        setServerEnabled(true)
        // Enabling the server starts a load of its own; it is waited out, so the load awaited below is the login's,
        // and no earlier one can land after it and replace what a test adds.
        awaitState("the first server load") { s -> s.appLogs.any { it.endsWith("已从服务器同步数据") || it.endsWith("同步失败，使用本地数据") } }
        clearLogs()
        login("13900000000", "Admin@2026")
        awaitState("login and server data") {
            it.authStage == AuthStage.APP && it.dataSource == "server" && it.appLogs.any { l -> l.endsWith("已从服务器同步数据") }
        }
    }
