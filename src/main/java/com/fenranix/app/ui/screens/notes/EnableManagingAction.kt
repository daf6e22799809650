package com.fenranix.app.ui.screens.notes

internal class EnableManagingAction(private val managingState: androidx.compose.runtime.MutableState<Boolean>) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Only turns managing mode on; it never clears it.
     */
    override fun invoke() { managingState.value = true }
}
