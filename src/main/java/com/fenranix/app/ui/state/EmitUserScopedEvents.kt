package com.fenranix.app.ui.state

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// A blank account key yields no events instead of querying the store.
private suspend fun AppViewModel.emitUserScopedEvents(
    collector: FlowCollector<List<Any?>>,
    accountKey: String,
) {
    val flow = if (accountKey.isBlank()) {
        flowOf(emptyList())
    } else {
        localStore.observeEvents(accountKey)
    }
    // Suspends until the chosen flow completes; a blank key emits one empty list, then returns.
    collector.emitAll(flow)
}
