/*
 * Sets the local avatar at once, then replaces it with the uploaded address when the server is
 * enabled.
 */
package com.fenranix.app.ui.state

import android.net.Uri

internal fun AppViewModel.applyImportedAvatar(path: String, uri: Uri) {
    setAvatar(path)
    if (_state.value.serverConfig.enabled) {       // 服务端启用时上传，并改用上传后的地址
        uploadImage(uri) { abs -> setAvatar(abs) }
    }
}
