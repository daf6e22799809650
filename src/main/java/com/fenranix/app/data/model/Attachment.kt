package com.fenranix.app.data.model

/** 附件的元数据描述。 */
data class Attachment(
    val name: String,
    val url: String,
    val mime: String = "",
    val sizeBytes: Long = 0,
)
