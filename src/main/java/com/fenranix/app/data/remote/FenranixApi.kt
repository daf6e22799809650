package com.fenranix.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class FenranixApi {

    companion object {
        const val THINK_PREFIX = "\u0001"
    }

    /**
     * JWT bu token varsa Authorization: Bearer ... olarak tüm isteklere ekler.
     */
    @Volatile
    var authToken: String? = null

    internal val client: HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(
                Json {
                    // Extra fields in server responses are ignored instead of failing decoding.
                    ignoreUnknownKeys = true
                    isLenient = true
                },
            )
        }
        // JWT varsa Authorization başlığını dinamik olarak ekle.
        install(DefaultRequest) {
            // Read the volatile token once so the blank check and the header use the same value; a
            // null or blank token sends no Authorization header.
            val t = authToken
            if (!t.isNullOrBlank()) {
                header(HttpHeaders.Authorization, "Bearer $t")
            }
        }
        // İstek, bağlantı ve soket sürelerini zaman aşımıyla sınırla.
        install(HttpTimeout) {
            requestTimeoutMillis = 8_000
            connectTimeoutMillis = 5_000
            socketTimeoutMillis = 8_000
        }
        // Non-2xx responses throw instead of being decoded as a body.
        expectSuccess = true
    }

    internal fun normalizeBaseUrl(raw: String): String =
        raw.trim().trimEnd('/')

    suspend fun health(baseUrl: String): HealthDto =
        client.get(normalizeBaseUrl(baseUrl) + "/api/health").body()

    suspend fun schools(baseUrl: String): List<SchoolDto> =
        client.get(normalizeBaseUrl(baseUrl) + "/api/schools").body()

    suspend fun islandEvents(baseUrl: String): List<IslandEventDto> =
        client.get(normalizeBaseUrl(baseUrl) + "/api/island-events").body()

    suspend fun timeline(baseUrl: String): List<TimelineSectionDto> =
        client.get(normalizeBaseUrl(baseUrl) + "/api/timeline").body()

    suspend fun notes(baseUrl: String): List<NoteDto> =
        client.get(normalizeBaseUrl(baseUrl) + "/api/notes").body()

    suspend fun coursePlatforms(baseUrl: String): List<CoursePlatformDto> =
        client.get(normalizeBaseUrl(baseUrl) + "/api/course-platforms").body()
}
