package com.fenranix.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// HTTP calls that record market views, manage notices, admin users and user status,
// and reset the server.
class FenranixApi(private val client: HttpClient) {

    companion object

    /**
     * The POST carries no body; the id goes into the path as given.
     */
    suspend fun recordMarketView(baseUrl: String, id: String): MarketItemDto =
        client.post("${normalizeBaseUrl(baseUrl)}/api/market/$id/view").body()

    /**
     * The whole list goes in one request, and the reply is decoded as a list of the same type.
     */
    suspend fun putNotices(baseUrl: String, list: List<NoticeDto>): List<NoticeDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/notices") {
            // The content type picks the JSON converter for setBody; without it the list would not
            // be sent as JSON.
            contentType(ContentType.Application.Json)
            setBody(list)
        }.body()

    suspend fun adminUsers(baseUrl: String): List<AdminUserDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/admin/users").body()

    suspend fun putAdminUsers(baseUrl: String, list: List<AdminUserDto>): List<AdminUserDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/admin/users") {
            contentType(ContentType.Application.Json)
            setBody(list)
        }.body()

    /**
     * Id and status travel together in one UserStatusRequest body.
     */
    suspend fun setUserStatus(baseUrl: String, id: String, status: String) {
        // The response text is read but not used.
        client.post("${normalizeBaseUrl(baseUrl)}/api/admin/users/status") {
            contentType(ContentType.Application.Json)
            setBody(UserStatusRequest(id, status))
        }.body<String>()
    }

    suspend fun resetServer(baseUrl: String) {
        // The response text is read but not used.
        client.post("${normalizeBaseUrl(baseUrl)}/api/admin/reset").body<String>()
    }
}
