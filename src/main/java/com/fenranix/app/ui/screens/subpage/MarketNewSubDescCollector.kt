package com.fenranix.app.ui.screens.subpage

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Appends each streamed chunk to the description. */
internal class MarketNewSubDescCollector(private val desc: MutableState<String>) : FlowCollector<String> {
    /**
     * Chunks join in arrival order, so readers see the text grow.
     */
    override suspend fun emit(value: String) {
        desc.value += value
    }
}
