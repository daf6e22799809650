package com.fenranix.app.ui.screens.home

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.LoginRequest
import com.fenranix.app.ui.screens.subpage.EventDetailSub
import com.fenranix.app.ui.screens.subpage.EventNewSub
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.FusioneeirTheme
import com.fenranix.app.ui.theme.Palette
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The stream page as the shell shows it: HomeScreen, or the event sub-page on top of the stack (as SubPageBody routes it). */
@Composable
internal fun StreamHost(vm: AppViewModel, view: String) {
    val s by vm.state.collectAsState()
    val top = s.subStack.lastOrNull()
    FusioneeirTheme(false, Palette.INDIGO) {
        when (top?.type) {
            "event-new" -> key(top.id) { EventNewSub(vm) }
            "event-detail" -> key(top.id) { EventDetailSub(vm, top.refId) }
            else -> HomeScreen(vm, view)
        }
    }
}

/** Waits until the titles of the seeded admin's own events on the stand-in server meet [cond]. */
internal fun awaitServerTitles(baseUrl: String, what: String, cond: (Set<String>) -> Boolean) {
    val api = FenranixApi()
    val end = System.currentTimeMillis() + 15_000
    try {
        runBlocking { api.setAuthToken(api.login(baseUrl, LoginRequest("13900000000", "Admin@2026")).token) }
        while (!cond(runBlocking { api.events(baseUrl) }.filter { it.eventId.startsWith("evt-") }.map { it.title }.toSet())) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    } finally {
        api.close()
    }
}

internal fun dayCell(d: java.time.LocalDate) = "${d.monthValue}月${d.dayOfMonth}日"
