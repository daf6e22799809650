package com.fenranix.app.ui.shell

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import com.fenranix.app.ui.state.AppViewModel

// Records each new press of the first pointer, observed in the Initial pass before children see it.
suspend fun AwaitPointerEventScope.recordTaps(viewModel: AppViewModel) {
    while (true) {
        // The change is left unconsumed, so children still get the press.
        val change = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull()
        // Only a fresh press counts; a held or moving pointer doesn't record again.
        if (change != null && change.pressed && !change.previousPressed) {
            viewModel.recordTap(change.position)
        }
    }
}
