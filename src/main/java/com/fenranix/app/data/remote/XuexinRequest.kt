package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/** 学信网学籍核验请求。 */
@Serializable
data class XuexinRequest(
    val name: String = "",
    val idNo: String = "",
    val schoolId: String = "",
)
