package com.fenranix.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Every call takes its own baseUrl, so one client can reach different servers. The fixed API path
 * is appended to the result of normalizeBaseUrl.
 */
class FenranixApi(
    private val client: HttpClient
) {
    /* =========================
       Messages
       ========================= */

    suspend fun sendMessage(baseUrl: String, dto: MessageDto) {
        client.post(normalizeBaseUrl(baseUrl) + "/api/messages/send") {
            contentType(ContentType.Application.Json)
            setBody(dto)
        }
    }

    /* =========================
       Notes
       ========================= */

    suspend fun notesSync(baseUrl: String, userId: String = ""): List<NoteSyncDto> {
        // userId is inserted into the query string without URL-encoding, so callers must pass a
        // value that is already URL-safe.
        return client.get(normalizeBaseUrl(baseUrl) + "/api/notes/sync?userId=$userId")
            .body()
    }

    suspend fun upsertNotes(baseUrl: String, notes: List<NoteSyncDto>) {
        client.post(normalizeBaseUrl(baseUrl) + "/api/notes/upsert") {
            contentType(ContentType.Application.Json)
            setBody(notes)
        }
    }

    /* =========================
       Membership
       ========================= */

    suspend fun redeemCode(baseUrl: String, code: String): RedeemCodeResponse {
        return client.post(normalizeBaseUrl(baseUrl) + "/api/membership/redeem") {
            contentType(ContentType.Application.Json)
            setBody(RedeemCodeRequest(code))
        }.body()
    }

    /* =========================
       Admin / Activation codes
       ========================= */

    suspend fun adminActivationCodes(baseUrl: String): List<ActivationCodeDto> =
        client.get(normalizeBaseUrl(baseUrl) + "/api/admin/activation-codes").body()

    suspend fun createActivationCodes(
        baseUrl: String,
        req: CreateActivationCodeRequest
    ): List<ActivationCodeDto> =
        client.post(normalizeBaseUrl(baseUrl) + "/api/admin/activation-codes") {
            contentType(ContentType.Application.Json)
            setBody(req)
        }.body()

    /**
     * The CSV travels as a field inside a JSON request object, not as a text/csv body.
     */
    suspend fun importActivationCodes(baseUrl: String, csv: String): List<ActivationCodeDto> =
        client.post(normalizeBaseUrl(baseUrl) + "/api/admin/activation-codes/import") {
            contentType(ContentType.Application.Json)
            setBody(ImportActivationCodesRequest(csv))
        }.body()

    suspend fun deleteActivationCode(baseUrl: String, id: String) {
        // id is inserted into the path as-is and must not contain '/'.
        client.delete(normalizeBaseUrl(baseUrl) + "/api/admin/activation-codes/$id")
    }

    /**
     * This closes the injected client, so any other holder of that same client can no longer use
     * it.
     */
    fun close() {
        client.close()
    }

    companion object
}
