/*
 * Wraps a downstream collector so a String flow is recorded and passed on unchanged.
 */
package com.fenranix.app.ui.state

import kotlinx.coroutines.flow.FlowCollector

/** 把每个 token 追加到 sb，同时原样转发给下游。 */
internal class TrackTokensCollector(
    private val sb: StringBuilder,
    private val downstream: FlowCollector<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Appending first means sb already holds the token even if the downstream emit throws.
        sb.append(value)
        downstream.emit(value)
    }
}
