package com.fenranix.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Holds no base URL of its own; each call joins the caller's baseUrl, passed through
 * normalizeBaseUrl, with a fixed path, so one instance can reach different servers.
 */
class FenranixApi(
    private val client: HttpClient,
) {
    companion object

    /**
     * Returns only resendSec from the reply; other fields are dropped.
     */
    suspend fun requestEmailCode(
        baseUrl: String,
        email: String,
        captcha: CaptchaAnswer,
    ): Int = client.post("${normalizeBaseUrl(baseUrl)}/api/auth/email/send") {
        // The JSON content type lets the client's content negotiation serialize the request
        // object.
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

    suspend fun verifyCaps(baseUrl: String): VerifyCapsResponse =
        client.get("${normalizeBaseUrl(baseUrl)}/api/auth/verify-caps").body()

    // ───────── real-name / xuexin ─────────
    suspend fun verifyRealName(
        baseUrl: String,
        name: String,
        idNo: String,
    ): VerifyResultResponse = client.post("${normalizeBaseUrl(baseUrl)}/api/auth/realname") {
        contentType(ContentType.Application.Json)
        setBody(RealnameRequest(name = name, idno = idNo))
    }.body()

    suspend fun verifyXuexin(
        baseUrl: String,
        name: String,
        idNo: String,
        schoolId: String,
    ): VerifyResultResponse = client.post("${normalizeBaseUrl(baseUrl)}/api/auth/xuexin") {
        contentType(ContentType.Application.Json)
        // Arguments are positional, so they must follow XuexinRequest's constructor order: name,
        // idNo, schoolId.
        setBody(XuexinRequest(name, idNo, schoolId))
    }.body()

    suspend fun createUser(
        baseUrl: String,
        req: CreateUserRequest,
    ): AdminUserDto = client.post("${normalizeBaseUrl(baseUrl)}/api/admin/users/create") {
        contentType(ContentType.Application.Json)
        setBody(req)
    }.body()

}
