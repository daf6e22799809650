/*
 * Sets the shared managing state to true, with the same effect as EnableManagingAction.
 */
package com.fenranix.app.ui.screens.notes

internal class EnableManagingFromMenuAction(private val managingState: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() { managingState.value = true }
}
