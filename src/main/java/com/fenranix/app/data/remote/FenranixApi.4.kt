package com.fenranix.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.net.URLEncoder

// Calls that share files, resolve and revoke shares, transfer files, and fetch library and campus map data.
class FenranixApi(private val client: HttpClient) {

    companion object

    suspend fun transferShare(baseUrl: String, req: TransferRequest): List<FileItemDto> =
        client.post("${normalizeBaseUrl(baseUrl)}/api/files/transfer") {
            contentType(ContentType.Application.Json)
            setBody(req)
        }.body()

    suspend fun library(baseUrl: String, schoolId: String): LibraryDto =
        client.get("${normalizeBaseUrl(baseUrl)}/api/library/$schoolId").body()

    suspend fun campusMap(baseUrl: String, schoolId: String): CampusMapDto =
        client.get("${normalizeBaseUrl(baseUrl)}/api/campus/map/$schoolId").body()

    suspend fun shareFile(baseUrl: String, req: ShareRequest): ShareDto =
        client.post("${normalizeBaseUrl(baseUrl)}/api/files/share") {
            contentType(ContentType.Application.Json)
            setBody(req)
        }.body()

    suspend fun listShares(baseUrl: String): List<ShareDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/files/shares").body()

    /**
     * The response body is never read.
     */
    suspend fun revokeShare(baseUrl: String, id: String) {
        client.post("${normalizeBaseUrl(baseUrl)}/api/files/share/revoke") {
            contentType(ContentType.Application.Json)
            setBody(ShareRevokeRequest(id))
        }
    }

    /**
     * An empty code is still sent as "code=" rather than left out, so the query always carries
     * both parameters.
     */
    suspend fun resolveShare(baseUrl: String, token: String, code: String = ""): ShareResolveDto =
        client.get("${normalizeBaseUrl(baseUrl)}/api/files/resolve?token=${token.encodeURLParam()}&code=${code.encodeURLParam()}").body()
}

/**
 * Uses form encoding, so a space becomes "+" and "&", "=" and "#" are percent-escaped. Without it,
 * a token containing "&" would split into extra query parameters.
 */
private fun String.encodeURLParam(): String =
    URLEncoder.encode(this, "UTF-8")
