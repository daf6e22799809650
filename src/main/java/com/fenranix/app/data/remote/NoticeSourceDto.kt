/*
 * Serializable settings for one notice source: a channel plus URL, XPath and attribute strings, an
 * item count and an enabled flag.
 */
package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only channel is required when decoding; every other property takes its default value when
 * missing from the input.
 */
@Serializable
data class NoticeSourceDto(
    val channel: String,
    val listUrl: String = "",
    val containerXpath: String = "",
    val itemXpath: String = "",
    val titleAttr: String = "",
    val titleFallback: String = "text",
    val linkSource: String = "href",
    val detailXpath: String = "",
    val contentType: String = "html",
    val maxItems: Int = 15,
    val enabled: Boolean = true,
)
