package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/** Result of a code send request, with the seconds to wait before resending. */
@Serializable
data class CodeSendResponse(
    val ok: Boolean = true,
    val resendSec: Int = 60,
)
