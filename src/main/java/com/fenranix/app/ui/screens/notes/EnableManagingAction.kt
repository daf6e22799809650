/*
 * Sets the shared managing state to true, so calling it again changes nothing.
 */
package com.fenranix.app.ui.screens.notes

internal class EnableManagingAction(private val managingState: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() { managingState.value = true }
}
