/*
 * Serializable payload of a root item, an item list and access info; missing list or access fields
 * decode to defaults.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ShareResolveDto(
    val root: FileItemDto,
    val items: List<FileItemDto> = emptyList(),
    val access: ShareAccessDto = ShareAccessDto(),
)
