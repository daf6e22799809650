/*
 * Serializable request body carrying activation codes as a single CSV string, which defaults to
 * empty when absent.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ImportActivationCodesRequest(
    val csv: String = "",
)
