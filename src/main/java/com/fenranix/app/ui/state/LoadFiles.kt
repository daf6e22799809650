/*
 * Fetches files for base from the api, converting each entry to FileItem; errors propagate.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.FileItem
import com.fenranix.app.data.remote.toModel

suspend fun AppViewModel.loadFiles(base: String): List<FileItem> {
    return api.files(base).map { it.toModel() }
}
