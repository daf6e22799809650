package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * 서버 설정 항목.
 *
 * 모든 필드가 필수이며, 하나라도 누락되면 kotlinx.serialization이 역직렬화 중 throw한다.
 */
@Serializable
data class ServerConfigItemDto(
    val name: String,
    val group: String,
    val secret: Boolean,
    val label: String,
    val live: Boolean,
    val value: String,
    val isSet: Boolean
)
