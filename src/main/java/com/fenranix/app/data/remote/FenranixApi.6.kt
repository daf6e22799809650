package com.fenranix.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * When no client is passed, each instance builds its own OkHttp-backed client.
 */
class FenranixApi(
    private val client: HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(Json {
                // Fields the server adds that the DTOs lack are skipped, so a newer server does
                // not break decoding.
                ignoreUnknownKeys = true
                // Without this, kotlinx omits properties still at their default value, and the
                // server would receive partial objects.
                encodeDefaults = true
            })
        }
        install(WebSockets)
    },
) {
    companion object

    // ---- Connectors ----
    suspend fun putConnectors(baseUrl: String, list: List<AdminConnectorDto>): List<AdminConnectorDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/admin/connectors") {
            // ContentNegotiation serializes the body only when a JSON content type is set. Without
            // it, setBody on a list has no matching converter.
            contentType(ContentType.Application.Json); setBody(list)
        }.body()

    // ---- Campus config ----
    suspend fun campusConfig(baseUrl: String, schoolId: String): SchoolCampusConfigDto =
        client.get("${normalizeBaseUrl(baseUrl)}/api/campus/config/$schoolId").body()
    suspend fun putCampusConfig(baseUrl: String, dto: SchoolCampusConfigDto): SchoolCampusConfigDto =
        client.post("${normalizeBaseUrl(baseUrl)}/api/admin/campus/config") {
            contentType(ContentType.Application.Json); setBody(dto)
        }.body()

    // ---- Notice sources ----
    suspend fun noticeSources(baseUrl: String): List<NoticeSourceDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/admin/notice-sources").body()
    suspend fun putNoticeSources(baseUrl: String, list: List<NoticeSourceDto>): List<NoticeSourceDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/admin/notice-sources") {
            contentType(ContentType.Application.Json); setBody(list)
        }.body()

    // ---- Server admin config ----
    suspend fun adminConfig(baseUrl: String): List<ServerConfigItemDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/admin/config").body()
}
