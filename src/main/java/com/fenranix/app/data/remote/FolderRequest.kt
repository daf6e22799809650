/*
 * Serializable holder of a name and parentId; parentId may be omitted.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FolderRequest(val name: String, val parentId: String = "")
