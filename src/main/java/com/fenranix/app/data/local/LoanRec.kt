/*
 * One stored loan row. Its defaults let entries without those fields still decode.
 */
package com.fenranix.app.data.local

import kotlinx.serialization.Serializable

@Serializable
internal data class LoanRec(
    val title: String,
    val author: String = "",
    val due: String = "",
    val renewable: Boolean = true,
    val overdue: Boolean = false,
    val savedAt: Long = 0L,
)
