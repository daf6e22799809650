/*
 * Waits for the pointer to lift and returns that change, or null when the press is consumed
 * elsewhere or leaves the bounds.
 */
package com.fenranix.app.ui.shell

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

internal suspend fun AwaitPointerEventScope.centerButtonReleasedEarly(): PointerInputChange? =
    waitForUpOrCancellation()
