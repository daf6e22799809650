package com.fenranix.app.data.model

/** An XPath-based notice source. */
data class NoticeSource(
    val channel: String,        // category of the notices (e.g. 教务处)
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
