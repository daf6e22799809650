package com.fenranix.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The base URL is passed on every call, so one client can reach different servers.
 */
class FenranixApi(private val client: HttpClient) {

    companion object

    suspend fun generateImage(
        baseUrl: String,
        model: String,
        prompt: String,
        size: String,
    ): ImageGenResponse = client.post(normalizeBaseUrl(baseUrl) + "/api/ai/image") {
        contentType(ContentType.Application.Json)
        setBody(ImageGenRequest(model = model, prompt = prompt, size = size))
    }.body()

    /**
     * Bild per OCR lesbar machen. Gibt den Wert von "text" aus der Antwort zurück (leer, wenn er fehlt),
     * bei nicht auswertbarer Antwort den Rohtext.
     * @param hint optional, wird als Query-Parameter mitgeschickt; sonst leer.
     */
    suspend fun ocrImage(baseUrl: String, imageBytes: ByteArray, hint: String = ""): String {
        // A blank hint adds no query at all; otherwise it is form-encoded, so spaces become "+"
        // and "&" or "?" in it cannot split the URL.
        val q = if (hint.isNotBlank()) "?hint=" + URLEncoder.encode(hint, "UTF-8") else ""
        val raw = client.post(normalizeBaseUrl(baseUrl) + "/api/ai/ocr" + q) {
            contentType(ContentType.Application.OctetStream)
            setBody(imageBytes)
        }.body<String>()
        // A body that is not a JSON object, or whose "text" is not a primitive, throws here and is
        // returned unchanged; a missing or JSON-null "text" gives "".
        return try { Json.parseToJsonElement(raw).jsonObject["text"]?.jsonPrimitive?.contentOrNull ?: "" } catch (_: Throwable) { raw }
    }

    // Events (by userId)
    suspend fun events(baseUrl: String, userId: String = ""): List<EventDto> =
        client.get(normalizeBaseUrl(baseUrl) + "/api/events?userId=" + URLEncoder.encode(userId, "UTF-8")).body()

    /**
     * The response body is never read here.
     */
    suspend fun upsertEvents(baseUrl: String, list: List<EventDto>) {
        client.post(normalizeBaseUrl(baseUrl) + "/api/events/upsert") {
            contentType(ContentType.Application.Json)
            setBody(list)
        }
    }

    suspend fun deleteEvents(baseUrl: String, ids: List<String>) {
        client.post(normalizeBaseUrl(baseUrl) + "/api/events/delete") {
            contentType(ContentType.Application.Json)
            setBody(IdsRequest(ids))
        }
    }

    // Wall
    suspend fun upsertWallPost(baseUrl: String, dto: WallPostDto) {
        client.post(normalizeBaseUrl(baseUrl) + "/api/wall/upsert") {
            contentType(ContentType.Application.Json)
            setBody(dto)
        }
    }

    suspend fun deleteWallPost(baseUrl: String, id: String) {
        // The id travels in the query rather than a body, so it is encoded the same way.
        client.post(normalizeBaseUrl(baseUrl) + "/api/wall/delete?id=" + URLEncoder.encode(id, "UTF-8"))
    }

    // Thread history
    suspend fun threadMessages(baseUrl: String, threadId: String): List<MessageDto> =
        client.get(normalizeBaseUrl(baseUrl) + "/api/messages/thread/$threadId").body()
}
