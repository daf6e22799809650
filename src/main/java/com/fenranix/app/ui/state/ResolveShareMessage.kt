/*
 * Reports a failure to onResult as a null result with the given message.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.remote.ShareResolveDto

private suspend fun resolveShareMessage(onResult: (ShareResolveDto?, String?) -> Unit, msg: String) =
    onResult(null, msg)
