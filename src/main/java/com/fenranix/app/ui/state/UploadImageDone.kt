/*
 * Hands the URL from the upload response to the caller's callback.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.remote.UploadResponseDto

internal suspend fun uploadImageDone(onDone: (String) -> Unit, resp: UploadResponseDto) {
    onDone(resp.url)
}
