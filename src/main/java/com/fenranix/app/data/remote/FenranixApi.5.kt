package com.fenranix.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Each call takes the base URL as an argument, so one client can reach different servers; the path
 * is appended after normalizeBaseUrl.
 */
class FenranixApi(
    private val client: HttpClient,
) {
    suspend fun aip(baseUrl: String): List<AiProviderDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/aip").body()

    /**
     * Sends the whole list as a JSON body and returns the list decoded from the response.
     */
    suspend fun putAip(baseUrl: String, list: List<AiProviderDto>): List<AiProviderDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/aip") { contentType(ContentType.Application.Json); setBody(list) }.body()

    /**
     * Sent as a POST, not a PUT.
     */
    suspend fun putCampusMap(baseUrl: String, dto: CampusMapDto): CampusMapDto =
        client.post("${normalizeBaseUrl(baseUrl)}/api/admin/campus/map") { contentType(ContentType.Application.Json); setBody(dto) }.body()

    suspend fun adminTiers(baseUrl: String): List<AdminTierDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/admin/tiers").body()

    suspend fun putAdminTiers(baseUrl: String, list: List<AdminTierDto>): List<AdminTierDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/admin/tiers") { contentType(ContentType.Application.Json); setBody(list) }.body()

    suspend fun adminConnectors(baseUrl: String): List<AdminConnectorDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/admin/connectors").body()

    companion object
}
