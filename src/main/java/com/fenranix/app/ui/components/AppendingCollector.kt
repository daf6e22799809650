package com.fenranix.app.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Appends each emitted chunk to the text held in the state.
class AppendingCollector(
    private val resultState: MutableState<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each chunk produces a new string from the current text, so empty chunks leave it
        // unchanged.
        resultState.value += value
    }
}
