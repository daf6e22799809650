package com.fenranix.app.ui.state

import android.os.Looper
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
