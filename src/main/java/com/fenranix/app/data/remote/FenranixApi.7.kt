package com.fenranix.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

// PUT requests that send a JSON body and decode the server's list response.
class FenranixApi(private val client: HttpClient) {

    /**
     * The reply is decoded into the declared return type, so a non-matching payload fails the
     * call.
     */
    suspend fun putSchools(baseUrl: String, list: List<SchoolDto>): List<SchoolDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/schools") {
            // Content negotiation uses this JSON type to pick the serializer for the body.
            contentType(ContentType.Application.Json)
            setBody(list)
        }.body()

    suspend fun putNotes(baseUrl: String, list: List<NoteDto>): List<NoteDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/notes") {
            contentType(ContentType.Application.Json)
            setBody(list)
        }.body()

    suspend fun putCourses(baseUrl: String, list: List<CourseDto>): List<CourseDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/courses") {
            contentType(ContentType.Application.Json)
            setBody(list)
        }.body()

    suspend fun putMarket(baseUrl: String, list: List<MarketItemDto>): List<MarketItemDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/market") {
            contentType(ContentType.Application.Json)
            setBody(list)
        }.body()

    /**
     * Unlike the list endpoints, this sends a key-to-value map and decodes a list of config items
     * instead of the input type.
     */
    suspend fun putAdminConfig(baseUrl: String, updates: Map<String, String>): List<ServerConfigItemDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/admin/config") {
            contentType(ContentType.Application.Json)
            setBody(updates)
        }.body()

    companion object
}
