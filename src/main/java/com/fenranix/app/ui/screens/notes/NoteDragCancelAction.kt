/*
 * Resets the drag index to -1 and the offset to zero; it does not send the order to the view
 * model, and swaps already made stay in items.
 */
package com.fenranix.app.ui.screens.notes

internal class NoteDragCancelAction(private val dragIndexState: androidx.compose.runtime.MutableState<Int>, private val dragOffsetState: androidx.compose.runtime.MutableState<Float>) : () -> Unit {
    override fun invoke() { dragIndexState.value = -1; dragOffsetState.value = 0f }
}
