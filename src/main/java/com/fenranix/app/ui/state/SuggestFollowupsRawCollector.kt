/*
 * Collects a String flow by appending every emitted chunk to the caller's builder, so the builder
 * ends up holding the raw joined text.
 */
package com.fenranix.app.ui.state

import kotlinx.coroutines.flow.FlowCollector

internal class SuggestFollowupsRawCollector(private val sb: StringBuilder) : FlowCollector<String> {
    override suspend fun emit(value: String) { sb.append(value) }
}
