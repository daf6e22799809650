/*
 * Serializable request body holding a list of id strings, which defaults to an empty list when
 * omitted.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class IdsRequest(val ids: List<String> = emptyList())
