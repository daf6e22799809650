/*
 * Wraps one Ktor HTTP client on the OkHttp engine that talks to a JSON REST backend. Every call
 * takes a base URL, trims it with normalizeBaseUrl, appends a fixed /api path, and decodes the
 * reply into a DTO through kotlinx.serialization. Authentication is shared state: setAuthToken
 * stores a token, and the DefaultRequest block reads it before each request to send a Bearer
 * header, so the token must be set before calls that need it. Because expectSuccess is on, non-2xx
 * statuses raise exceptions instead of returning bodies. The streaming chat call returns a cold
 * Flow that reads server-sent event lines and emits reply text, or thinking text tagged with
 * THINK_PREFIX.
 */
package com.fenranix.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.serialization.kotlinx.json.json
import java.net.URLEncoder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class FenranixApi {

    companion object {
        /**
         * Marker that chatCompletionsStream puts in front of thinking and trace chunks. A
         * collector can test startsWith(THINK_PREFIX) and drop that one character to get the text
         * back; reply chunks never carry it.
         */
        const val THINK_PREFIX = "\u0001"
    }

    /**
     * JWT bu token varsa Authorization: Bearer ... olarak tüm isteklere ekler.
     */
    @Volatile
    var authToken: String? = null
        private set

    /**
     * Passing null or a blank string stops the Authorization header from being sent, because
     * DefaultRequest checks isNullOrBlank before every request.
     */
    fun setAuthToken(token: String?) {
        authToken = token
    }

    /**
     * One configuration serves both ContentNegotiation and the manual SSE parsing in
     * chatCompletionsStream. ignoreUnknownKeys lets DTOs skip server fields they don't declare,
     * isLenient accepts unquoted keys and strings, and encodeDefaults sends properties that still
     * hold their default values instead of leaving them out.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /**
     * Each instance builds its own OkHttp-backed client.
     */
    internal val client: HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(json)
        }
        install(WebSockets)
        // JWT varsa Authorization başlığını dinamik olarak ekle.
        install(DefaultRequest) {
            // The token is copied into a local once, so the blank check and the header value see
            // the same token even if setAuthToken runs at the same moment.
            val t = authToken
            if (!t.isNullOrBlank()) {
                header(HttpHeaders.Authorization, "Bearer $t")
            }
        }
        // İstek, bağlantı ve soket sürelerini zaman aşımıyla sınırla.
        install(HttpTimeout) {
            // These are the defaults for every call: 8 s for the whole request, 5 s to connect and
            // 8 s of silence on the socket. chatCompletionsStream, transcribe and generateImage
            // lift the request and socket limits for their own request only.
            requestTimeoutMillis = 8_000
            connectTimeoutMillis = 5_000
            socketTimeoutMillis = 8_000
        }
        // With expectSuccess, a response with status 300 or above throws a ResponseException
        // subclass. Callers therefore catch exceptions rather than check status codes, and methods
        // that never read the body still fail this way.
        expectSuccess = true
    }

    internal fun normalizeBaseUrl(raw: String): String =
        raw.trim().trimEnd('/')

    /**
     * The simple getters all follow this pattern: a GET, then body(), which takes the DTO type
     * from the declared return type and decodes it with the shared Json.
     */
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

    /**
     * encodeURLParameter percent-encodes userId so its characters can't split the query. For
     * example, "a b&c" is sent as "a%20b%26c".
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

    /**
     * Uploads raw bytes. The content type is parsed from [mime], falling back to
     * application/octet-stream when it cannot be parsed.
     */
    suspend fun uploadBlob(
        baseUrl: String,
        bytes: ByteArray,
        ext: String,
        mime: String = "application/octet-stream"
    ): UploadResponseDto {
        // The bytes go out as the raw request body, not as multipart. The server learns the
        // extension only from the ext query parameter.
        val url = normalizeBaseUrl(baseUrl) + "/api/files/upload?ext=$ext"
        // Example: "image/png" parses normally. A value with no slash, such as "png", throws
        // inside ContentType.parse and falls back to octet-stream, so a bad mime never stops the
        // upload.
        val ctype = try {
            ContentType.parse(mime)
        } catch (e: Throwable) {
            ContentType.Application.OctetStream
        }
        return client.post(url) {
            contentType(ctype)
            setBody(bytes)
        }.body()
    }

    /** Saves a file reference. */
    suspend fun saveFileRef(baseUrl: String, req: SaveRefRequest): FileItemDto {
        val url = normalizeBaseUrl(baseUrl) + "/api/files/saveRef"
        return client.post(url) {
            // The JSON content type is what makes ContentNegotiation serialize req with the shared
            // Json. The same contentType call appears before setBody in every JSON-bodied method
            // in this class.
            contentType(ContentType.Application.Json)
            setBody(req)
        }.body()
    }

    /** Creates a folder. */
    suspend fun createFolder(baseUrl: String, req: FolderRequest): FileItemDto {
        val url = normalizeBaseUrl(baseUrl) + "/api/files/folder"
        return client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(req)
        }.body()
    }

    /** Updates a file or folder. */
    suspend fun updateCloudFile(baseUrl: String, req: FileUpdateRequest): FileItemDto {
        val url = normalizeBaseUrl(baseUrl) + "/api/files/update"
        return client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(req)
        }.body()
    }

    /** Deletes a file or folder by id. */
    suspend fun deleteCloudFile(baseUrl: String, id: String) {
        // The delete is sent as a POST with the id wrapped in FileDeleteRequest. The response body
        // is never read, so only a failing status, thrown through expectSuccess, reports an error.
        val url = normalizeBaseUrl(baseUrl) + "/api/files/delete"
        client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(FileDeleteRequest(id))
        }
    }

    /** Fetches storage usage. */
    suspend fun storageUsage(baseUrl: String): StorageUsageDto {
        val url = normalizeBaseUrl(baseUrl) + "/api/files/usage"
        return client.get(url).body()
    }

    // Calls that share files, resolve and revoke shares, transfer files, and fetch library and campus map data.
    suspend fun transferShare(baseUrl: String, req: TransferRequest): List<FileItemDto> =
        client.post("${normalizeBaseUrl(baseUrl)}/api/files/transfer") {
            contentType(ContentType.Application.Json)
            setBody(req)
        }.body()

    /**
     * schoolId becomes a path segment exactly as given. For example, "s1" requests
     * /api/library/s1.
     */
    suspend fun library(baseUrl: String, schoolId: String): LibraryDto =
        client.get("${normalizeBaseUrl(baseUrl)}/api/library/$schoolId").body()
    /**
     * Posts the whole seat-area list in one call and returns the library state that the server
     * sends back.
     */
    suspend fun reportSeats(baseUrl: String, schoolId: String, areas: List<SeatAreaDto>): LibraryDto =
        client.post("${normalizeBaseUrl(baseUrl)}/api/library/$schoolId/seats") {
            contentType(ContentType.Application.Json)
            setBody(areas)
        }.body()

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
     * Revocation is a POST whose body wraps the share id in ShareRevokeRequest. Nothing is read
     * back.
     */
    suspend fun revokeShare(baseUrl: String, id: String) {
        client.post("${normalizeBaseUrl(baseUrl)}/api/files/share/revoke") {
            contentType(ContentType.Application.Json)
            setBody(ShareRevokeRequest(id))
        }
    }

    /**
     * Both values pass through encodeURLParam, so a space becomes + and & becomes %26. With the
     * default empty code, the query still ends in "code=" with no value.
     */
    suspend fun resolveShare(baseUrl: String, token: String, code: String = ""): ShareResolveDto =
        client.get("${normalizeBaseUrl(baseUrl)}/api/files/resolve?token=${token.encodeURLParam()}&code=${code.encodeURLParam()}").body()

    suspend fun aip(baseUrl: String): List<AiProviderDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/aip").body()

    /**
     * A PUT replaces the provider list, and the method returns the list as the server stored it.
     */
    suspend fun putAip(baseUrl: String, list: List<AiProviderDto>): List<AiProviderDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/aip") { contentType(ContentType.Application.Json); setBody(list) }.body()

    /**
     * The admin write is a POST to an /admin path, while campusMap reads the same DTO from the
     * public path.
     */
    suspend fun putCampusMap(baseUrl: String, dto: CampusMapDto): CampusMapDto =
        client.post("${normalizeBaseUrl(baseUrl)}/api/admin/campus/map") { contentType(ContentType.Application.Json); setBody(dto) }.body()

    suspend fun adminTiers(baseUrl: String): List<AdminTierDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/admin/tiers").body()

    suspend fun putAdminTiers(baseUrl: String, list: List<AdminTierDto>): List<AdminTierDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/admin/tiers") { contentType(ContentType.Application.Json); setBody(list) }.body()

    suspend fun adminConnectors(baseUrl: String): List<AdminConnectorDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/admin/connectors").body()

    // ---- Connectors ----
    suspend fun putConnectors(baseUrl: String, list: List<AdminConnectorDto>): List<AdminConnectorDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/admin/connectors") {
            // Sends the full connector list as one PUT body and returns the server's stored list.
            contentType(ContentType.Application.Json); setBody(list)
        }.body()

    // ---- Campus config ----
    suspend fun campusConfig(baseUrl: String, schoolId: String): SchoolCampusConfigDto =
        client.get("${normalizeBaseUrl(baseUrl)}/api/campus/config/$schoolId").body()
    /**
     * The read goes through the public path with schoolId in the URL. The write posts to an admin
     * path and carries the school only inside dto.
     */
    suspend fun putCampusConfig(baseUrl: String, dto: SchoolCampusConfigDto): SchoolCampusConfigDto =
        client.post("${normalizeBaseUrl(baseUrl)}/api/admin/campus/config") {
            contentType(ContentType.Application.Json); setBody(dto)
        }.body()

    // ---- Notice sources ----
    suspend fun noticeSources(baseUrl: String): List<NoticeSourceDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/admin/notice-sources").body()
    /**
     * Replaces the full notice-source list with one PUT. The decoded reply is the list the server
     * kept.
     */
    suspend fun putNoticeSources(baseUrl: String, list: List<NoticeSourceDto>): List<NoticeSourceDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/admin/notice-sources") {
            contentType(ContentType.Application.Json); setBody(list)
        }.body()

    // ---- Server admin config ----
    suspend fun adminConfig(baseUrl: String): List<ServerConfigItemDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/admin/config").body()

    // PUT requests that send a JSON body and decode the server's list response.
    suspend fun putSchools(baseUrl: String, list: List<SchoolDto>): List<SchoolDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/schools") {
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
     * The map serializes as a flat JSON object of key to string value. The reply is the full
     * config list, not just the keys that changed.
     */
    suspend fun putAdminConfig(baseUrl: String, updates: Map<String, String>): List<ServerConfigItemDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/admin/config") {
            contentType(ContentType.Application.Json)
            setBody(updates)
        }.body()

    // HTTP calls that record market views, manage notices, admin users and user status,
    // and reset the server.
    suspend fun recordMarketView(baseUrl: String, id: String): MarketItemDto =
        client.post("${normalizeBaseUrl(baseUrl)}/api/market/$id/view").body()

    suspend fun putNotices(baseUrl: String, list: List<NoticeDto>): List<NoticeDto> =
        client.put("${normalizeBaseUrl(baseUrl)}/api/notices") {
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
     * Sends UserStatusRequest to the status endpoint. deleteUser reuses the same request type with
     * status "deleted" on a separate endpoint.
     */
    suspend fun setUserStatus(baseUrl: String, id: String, status: String) {
        // The response text is read but not used.
        client.post("${normalizeBaseUrl(baseUrl)}/api/admin/users/status") {
            contentType(ContentType.Application.Json)
            setBody(UserStatusRequest(id, status))
        }.body<String>()
    }

    /**
     * The request carries no body. If the status fails, expectSuccess still makes the call throw.
     */
    suspend fun resetServer(baseUrl: String) {
        // The response text is read but not used.
        client.post("${normalizeBaseUrl(baseUrl)}/api/admin/reset").body<String>()
    }

    /**
     * Each call takes its own baseUrl and passes it through normalizeBaseUrl, so one instance can
     * target different servers.
     */
    // --- user profile ---
    suspend fun getProfile(baseUrl: String, id: String): UserProfileDto =
        client.get("${normalizeBaseUrl(baseUrl)}/api/me/$id").body()

    /**
     * Unlike getProfile, the id travels inside dto, not in the path. Calling setBody before
     * contentType works because both only configure the builder before the request is sent.
     */
    suspend fun putProfile(baseUrl: String, dto: UserProfileDto): UserProfileDto =
        client.put("${normalizeBaseUrl(baseUrl)}/api/me") {
            setBody(dto)
            contentType(ContentType.Application.Json)
        }.body()

    // --- auth ---
    suspend fun login(baseUrl: String, req: LoginRequest): LoginResponse =
        client.post("${normalizeBaseUrl(baseUrl)}/api/auth/login") {
            // This method never calls setAuthToken. A caller must do that with whatever
            // LoginResponse provides before later requests carry the Bearer header.
            setBody(req); contentType(ContentType.Application.Json)
        }.body()

    /**
     * Returns the same LoginResponse type as login, so callers can handle both replies the same
     * way.
     */
    suspend fun register(baseUrl: String, req: RegisterRequest): LoginResponse =
        client.post("${normalizeBaseUrl(baseUrl)}/api/auth/register") {
            setBody(req); contentType(ContentType.Application.Json)
        }.body()

    /** Fetches a fresh captcha challenge. */
    suspend fun newCaptcha(baseUrl: String): CaptchaChallenge =
        client.post("${normalizeBaseUrl(baseUrl)}/api/auth/captcha") {
            // A String body is passed through unchanged, so the server receives the two-character
            // empty JSON object.
            setBody("{}"); contentType(ContentType.Application.Json)
        }.body()

    /** Requests an SMS code for [phone], answering [captcha]; returns the resend delay in seconds. */
    suspend fun requestSms(baseUrl: String, phone: String, captcha: CaptchaAnswer? = null): Int =
        client.post("${normalizeBaseUrl(baseUrl)}/api/auth/sms") {
            // captcha defaults to null and goes into SmsRequest as is. Of CodeSendResponse, only
            // resendSec is returned.
            setBody(SmsRequest(phone, captcha)); contentType(ContentType.Application.Json)
        }.body<CodeSendResponse>().resendSec

    /**
     * Same flow as requestSms but for e-mail. Here captcha has no default, so callers must pass
     * it, even as null.
     */
    suspend fun requestEmailCode(
        baseUrl: String,
        email: String,
        captcha: CaptchaAnswer?,
    ): Int = client.post("${normalizeBaseUrl(baseUrl)}/api/auth/email/send") {
        contentType(ContentType.Application.Json)
        setBody(EmailRequest(email = email, captcha = captcha))
    }.body<CodeSendResponse>().resendSec

    suspend fun verifyEmailCode(
        baseUrl: String,
        email: String,
        code: String,
    ): EmailVerifyResponse = client.post("${normalizeBaseUrl(baseUrl)}/api/auth/email/verify") {
        contentType(ContentType.Application.Json)
        setBody(EmailVerifyRequest(email = email, code = code))
    }.body()

    /**
     * A plain GET with no parameters. Any query or user context comes only from the Authorization
     * header, if one is set.
     */
    suspend fun verifyCaps(baseUrl: String): VerifyCapsResponse =
        client.get("${normalizeBaseUrl(baseUrl)}/api/auth/verify-caps").body()

    // ───────── real-name / xuexin ─────────
    suspend fun verifyRealName(
        baseUrl: String,
        name: String,
        idNo: String,
    ): VerifyResultResponse = client.post("${normalizeBaseUrl(baseUrl)}/api/auth/realname") {
        // Named arguments map name and idNo into RealnameRequest. The verdict comes back as
        // VerifyResultResponse, the same type that verifyXuexin returns.
        contentType(ContentType.Application.Json)
        setBody(RealnameRequest(name = name, idNo = idNo))
    }.body()

    suspend fun verifyXuexin(
        baseUrl: String,
        name: String,
        idNo: String,
        schoolId: String,
    ): VerifyResultResponse = client.post("${normalizeBaseUrl(baseUrl)}/api/auth/xuexin") {
        contentType(ContentType.Application.Json)
        // The arguments to XuexinRequest are positional, so their order must match its
        // constructor: name, idNo, schoolId.
        setBody(XuexinRequest(name, idNo, schoolId))
    }.body()

    suspend fun createUser(
        baseUrl: String,
        req: CreateUserRequest,
    ): AdminUserDto = client.post("${normalizeBaseUrl(baseUrl)}/api/admin/users/create") {
        contentType(ContentType.Application.Json)
        setBody(req)
    }.body()

    /**
     * Posts to the delete endpoint with a UserStatusRequest whose status is the fixed string
     * "deleted". The body is read as text and discarded.
     */
    suspend fun deleteUser(baseUrl: String, id: String) {
        client.post("${normalizeBaseUrl(baseUrl)}/api/admin/users/delete") {
            contentType(ContentType.Application.Json); setBody(UserStatusRequest(id, "deleted"))
        }.body<String>()
    }
    /**
     * Non-streaming chat. A null model is still placed in AiChatRequest, so the server gets the
     * request without choosing a model here.
     */
    suspend fun chat(baseUrl: String, message: String, model: String? = null): AiChatResponse = client.post("${normalizeBaseUrl(baseUrl)}/api/ai/chat") { contentType(ContentType.Application.Json); setBody(AiChatRequest(message, model)) }.body()

    /**
     * 流式对话：逐行读取 SSE，解析 delta 内容并尝试 Base64 解码，解码失败则原文透传。
     */
    fun chatCompletionsStream(
        baseUrl: String,
        model: String,
        prompt: String,
        maxTokens: Int = 0,
        /** 思考模式开关。 */
        enableThinking: Boolean = false,
        thinkingBudget: Int = 8000,
        imageBytes: List<ByteArray> = emptyList(),
    ): Flow<String> = flow {
        // The request is built inside the flow builder, so nothing is sent until the flow is
        // collected, and each new collector sends a fresh request.
        val body = client.preparePost("${normalizeBaseUrl(baseUrl)}/api/ai/chat/stream") {
            // A stream can run far longer than the 8 s defaults, so the request and socket limits
            // are lifted for this call only. The 5 s connect timeout still applies.
            timeout { requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS; socketTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS }
            contentType(ContentType.Application.Json)
            setBody(kotlinx.serialization.json.buildJsonObject {
                put("model", kotlinx.serialization.json.JsonPrimitive(model))
                put("prompt", kotlinx.serialization.json.JsonPrimitive(prompt))
                // Each image is Base64-encoded into a JSON string. The "images" key is left out
                // entirely when the list is empty.
                if (imageBytes.isNotEmpty()) {
                    val enc = java.util.Base64.getEncoder()
                    put("images", kotlinx.serialization.json.JsonArray(imageBytes.map { kotlinx.serialization.json.JsonPrimitive(enc.encodeToString(it)) }))
                }
                // A maxTokens of 0 or below leaves the field out. enableThinking and
                // thinkingBudget below are always sent.
                if (maxTokens > 0) put("maxTokens", kotlinx.serialization.json.JsonPrimitive(maxTokens))
                put("enableThinking", kotlinx.serialization.json.JsonPrimitive(enableThinking))
                put("thinkingBudget", kotlinx.serialization.json.JsonPrimitive(thinkingBudget))
            })
        }.body<io.ktor.utils.io.ByteReadChannel>()
        val dec = java.util.Base64.getDecoder()
        // Reads line by line until the server closes the channel. Each line is handled on its own,
        // with no buffering across lines.
        while (!body.isClosedForRead) {
            // The Int.MAX_VALUE limit lets a data line of any length through in one piece.
            val line = body.readUTF8Line(Int.MAX_VALUE) ?: continue
            // Only SSE data lines matter. Event names, ids, comment lines and blank separators are
            // all skipped here.
            if (!line.startsWith("data:")) continue
            // Example: "data: {\"a\":1}" becomes "{\"a\":1}". substringAfter cuts at the first
            // "data:" only, and trim removes the optional space.
            val payload = line.substringAfter("data:").trim()
            // The [DONE] sentinel and empty payloads produce no output. The loop keeps reading
            // until the channel closes instead of stopping here.
            if (payload == "[DONE]" || payload.isEmpty()) continue
            try {
                // A payload that is not valid JSON throws a serialization exception, which is an
                // IllegalArgumentException, so the catch below skips just that chunk.
                val node = json.parseToJsonElement(payload)
                // An image result is recognised by either key. It is checked before the
                // choices/delta shape, so an image payload never reaches the text path.
                if (node is kotlinx.serialization.json.JsonObject && (node.containsKey("image_url") || node.containsKey("image_urls"))) {
                    // 图片结果：产出其 url 后结束本段。
                    val img = (node["image_url"] as? kotlinx.serialization.json.JsonObject)
                        ?: (node["image_urls"] as? kotlinx.serialization.json.JsonObject)
                    // A primitive url yields its raw content, and any other JSON shape falls back
                    // to toString. A missing url gives an empty string, which emits nothing.
                    val url = img?.get("url")?.let { if (it is kotlinx.serialization.json.JsonPrimitive) it.content else it.toString() }.orEmpty()
                    if (url.isNotEmpty()) {
                        // The url is tried as Base64 and kept as is if decoding fails. Unlike text
                        // chunks, it is emitted as an SSE-style "data: ..." line followed by
                        // "data: [DONE]".
                        val b64 = runCatching { dec.decode(url).toString(Charsets.UTF_8) }.getOrElse { url }
                        emit("data: $b64"); emit("data: [DONE]")
                    }
                    continue
                }
                // Takes the delta object of the first choice. If there is no choices array, the
                // array is empty, or the first choice has no delta, the chunk is skipped.
                val delta = node.jsonObject["choices"]?.jsonArray?.getOrNull(0)
                    ?.jsonObject?.get("delta")?.jsonObject ?: continue
                val content = delta["content"]
                val thinking = delta["reasoning_content"] ?: delta["thinking"]
                val trace = delta["trace"]
                // Priority order: content first, then reasoning_content or thinking, then trace.
                // For example, a delta holding both content and reasoning_content yields only the
                // content text.
                val raw = when {
                    content is kotlinx.serialization.json.JsonPrimitive -> content.content
                    thinking is kotlinx.serialization.json.JsonPrimitive -> thinking.content
                    trace is kotlinx.serialization.json.JsonPrimitive -> trace.content
                    else -> continue
                }
                // Every chunk is tried as Base64 and decoded as UTF-8. Text that isn't valid
                // Base64 raises an exception that runCatching absorbs, and the raw text is used
                // instead.
                val text = runCatching { dec.decode(raw).toString(Charsets.UTF_8) }.getOrElse { raw }
                // Reply text goes out as is; thinking and trace pieces carry THINK_PREFIX so the chat
                // can show them apart from the reply.
                emit(if (content is kotlinx.serialization.json.JsonPrimitive) text else THINK_PREFIX + text)
            } catch (_: IllegalArgumentException) { /* 单块解析失败即跳过，不中断剩余流 */ }
        }
    }

    // AI 用量/额度：从服务器拉取。
    suspend fun aiUsage(baseUrl: String): AiUsageDto = client.get("${normalizeBaseUrl(baseUrl)}/api/ai/usage").body()

    // AI 会话云同步：拉取列表、整批 upsert。
    suspend fun fetchConversations(baseUrl: String): List<AiConversationDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/ai/conversations").body()
    /**
     * Sends the whole list in one upsert request. The response body is not read, so only a failing
     * status reports an error.
     */
    suspend fun pushConversations(baseUrl: String, list: List<AiConversationDto>) {
        client.post("${normalizeBaseUrl(baseUrl)}/api/ai/conversations/upsert") {
            contentType(ContentType.Application.Json); setBody(list)
        }
    }

    // 语音输入：把音频字节发给服务器转写。
    suspend fun transcribe(baseUrl: String, audio: ByteArray, lang: String = "zh", format: String = "m4a"): String {
        // lang and format go into the query string, and the audio bytes are the raw octet-stream
        // body.
        val res = client.post("${normalizeBaseUrl(baseUrl)}/api/ai/transcribe?lang=$lang&format=$format") {
            // Transcription can run past the 8 s defaults, so the request and socket limits are
            // lifted for this call.
            timeout { requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS; socketTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS }
            contentType(ContentType.Application.OctetStream); setBody(audio)
        }
        // Only the text field of TranscribeResponse is returned. Any other fields in the reply are
        // dropped.
        return res.body<TranscribeResponse>().text
    }

    suspend fun generateImage(
        baseUrl: String,
        model: String,
        prompt: String,
        size: String = "1024x1024",
    ): ImageGenResponse = client.post(normalizeBaseUrl(baseUrl) + "/api/ai/image") {
        // Image generation also runs without request or socket limits. size defaults to
        // "1024x1024" when the caller gives none.
        timeout { requestTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS; socketTimeoutMillis = HttpTimeout.INFINITE_TIMEOUT_MS }
        contentType(ContentType.Application.Json)
        setBody(ImageGenRequest(model = model, prompt = prompt, size = size))
    }.body()

    /**
     * Bild per OCR lesbar machen. Gibt den Wert von "text" aus der Antwort zurück (leer, wenn er fehlt),
     * bei nicht auswertbarer Antwort den Rohtext.
     * @param hint optional, wird als Query-Parameter mitgeschickt; sonst leer.
     */
    suspend fun ocrImage(baseUrl: String, imageBytes: ByteArray, hint: String = ""): String {
        // A blank hint, including one of only spaces, sends no query. Otherwise the hint is
        // form-encoded; for example, "math formula" becomes ?hint=math+formula.
        val q = if (hint.isNotBlank()) "?hint=" + URLEncoder.encode(hint, "UTF-8") else ""
        val raw = client.post(normalizeBaseUrl(baseUrl) + "/api/ai/ocr" + q) {
            contentType(ContentType.Application.OctetStream)
            setBody(imageBytes)
        }.body<String>()
        // Parses with the default Json, not the lenient instance. A JSON object with a missing or
        // null text gives "". A body that isn't JSON, isn't an object, or has a non-primitive text
        // throws and returns the raw body.
        return try { Json.parseToJsonElement(raw).jsonObject["text"]?.jsonPrimitive?.contentOrNull ?: "" } catch (_: Throwable) { raw }
    }

    // Events (by userId)
    suspend fun events(baseUrl: String, userId: String = ""): List<EventDto> =
        client.get(normalizeBaseUrl(baseUrl) + "/api/events?userId=" + URLEncoder.encode(userId, "UTF-8")).body()

    /**
     * Sends the whole event list as one JSON array. Nothing is read back, so only a failing status
     * reports an error.
     */
    suspend fun upsertEvents(baseUrl: String, list: List<EventDto>) {
        client.post(normalizeBaseUrl(baseUrl) + "/api/events/upsert") {
            contentType(ContentType.Application.Json)
            setBody(list)
        }
    }

    /**
     * The ids are wrapped in IdsRequest, so the body is a JSON object rather than a bare array.
     */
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
        // The id is form-encoded into the query, and the request has no body.
        client.post(normalizeBaseUrl(baseUrl) + "/api/wall/delete?id=" + URLEncoder.encode(id, "UTF-8"))
    }

    // Thread history
    suspend fun threadMessages(baseUrl: String, threadId: String): List<MessageDto> =
        client.get(normalizeBaseUrl(baseUrl) + "/api/messages/thread/$threadId").body()

    /* =========================
       Messages
       ========================= */

    suspend fun sendMessage(baseUrl: String, dto: MessageDto) {
        // Posts one message as JSON. The reply is ignored, so only a failing status throws.
        client.post(normalizeBaseUrl(baseUrl) + "/api/messages/send") {
            contentType(ContentType.Application.Json)
            setBody(dto)
        }
    }

    /* =========================
       Notes
       ========================= */

    suspend fun notesSync(baseUrl: String, userId: String = ""): List<NoteSyncDto> {
        // userId is appended to the query as given. The default empty value still sends "userId="
        // with no value.
        return client.get(normalizeBaseUrl(baseUrl) + "/api/notes/sync?userId=$userId")
            .body()
    }

    /**
     * Sends all notes in one upsert request and reads no reply.
     */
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
        // The code is wrapped in RedeemCodeRequest, and the server's answer is decoded into
        // RedeemCodeResponse.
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

    /**
     * Creation sends one request object and gets back a list, so a single call can produce several
     * codes.
     */
    suspend fun createActivationCodes(
        baseUrl: String,
        req: CreateActivationCodeRequest
    ): List<ActivationCodeDto> =
        client.post(normalizeBaseUrl(baseUrl) + "/api/admin/activation-codes") {
            contentType(ContentType.Application.Json)
            setBody(req)
        }.body()

    /**
     * The CSV text travels inside a JSON object (ImportActivationCodesRequest), not as a text/csv
     * body.
     */
    suspend fun importActivationCodes(baseUrl: String, csv: String): List<ActivationCodeDto> =
        client.post(normalizeBaseUrl(baseUrl) + "/api/admin/activation-codes/import") {
            contentType(ContentType.Application.Json)
            setBody(ImportActivationCodesRequest(csv))
        }.body()

    suspend fun deleteActivationCode(baseUrl: String, id: String) {
        // This is the only DELETE request in the class. The id is a path segment, and the response
        // is not read.
        client.delete(normalizeBaseUrl(baseUrl) + "/api/admin/activation-codes/$id")
    }

    /**
     * Releases the client and its OkHttp engine. The instance should not be used afterwards,
     * including flows from chatCompletionsStream that are collected later.
     */
    fun close() {
        client.close()
    }
}

/**
 * Form encoding through URLEncoder: spaces become + and non-ASCII characters become UTF-8 percent
 * escapes. By contrast, encodeURLParameter, used by courses, writes spaces as %20.
 */
private fun String.encodeURLParam(): String =
    URLEncoder.encode(this, "UTF-8")
