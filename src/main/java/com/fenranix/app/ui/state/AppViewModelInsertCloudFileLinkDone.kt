/*
 * Passes the chosen file and the share's link string to the caller's callback.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.FileItem
import com.fenranix.app.data.remote.ShareDto

internal fun notifyCloudFileLink(onLink: (FileItem, String) -> Unit, file: FileItem, dto: ShareDto) {
    onLink(file, dto.link)
}
