/*
 * Reports success to onResult with the resolved dto and an empty message.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.remote.ShareResolveDto

private suspend fun resolveShareOnResult(
    onResult: (ShareResolveDto?, String?) -> Unit,
    dto: ShareResolveDto,
) = onResult(dto, "")
