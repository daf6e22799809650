package com.fenranix.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.encodeURLParameter

/**
 * Takes the base URL on each call instead of storing it, so one instance can query several
 * servers.
 */
class FenranixApi(private val client: HttpClient) {

    companion object

    /**
     * userId is percent-encoded so characters like '&', '=' or spaces stay inside this one query
     * value rather than adding parameters.
     */
    suspend fun courses(baseUrl: String, userId: String): List<CourseDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/courses?userId=${userId.encodeURLParameter()}").body()

    suspend fun onlineCourses(baseUrl: String): List<OnlineCourseDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/online-courses").body()

    suspend fun campusTiles(baseUrl: String): List<CampusTileDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/campus/tiles").body()

    suspend fun campusServices(baseUrl: String): List<CampusServiceDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/campus/services").body()

    suspend fun market(baseUrl: String): List<MarketItemDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/market").body()

    suspend fun notices(baseUrl: String): List<NoticeDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/notices").body()

    suspend fun wallPosts(baseUrl: String): List<WallPostDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/wall").body()

    suspend fun files(baseUrl: String): List<FileItemDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/files").body()

}
