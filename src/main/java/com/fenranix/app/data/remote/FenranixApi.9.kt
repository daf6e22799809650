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
 * Each call takes its own baseUrl and passes it through normalizeBaseUrl, so one instance can
 * target different servers.
 */
class FenranixApi(private val client: HttpClient) {

    companion object

    // --- user profile ---
    suspend fun getProfile(baseUrl: String, id: String): UserProfileDto =
        client.get("${normalizeBaseUrl(baseUrl)}/api/me/$id").body()

    /**
     * Unlike getProfile, the path carries no id.
     */
    suspend fun putProfile(baseUrl: String, dto: UserProfileDto): UserProfileDto =
        client.put("${normalizeBaseUrl(baseUrl)}/api/me") {
            setBody(dto)
            contentType(ContentType.Application.Json)
        }.body()

    // --- auth ---
    suspend fun login(baseUrl: String, req: LoginRequest): LoginResponse =
        client.post("${normalizeBaseUrl(baseUrl)}/api/auth/login") {
            setBody(req); contentType(ContentType.Application.Json)
        }.body()

    suspend fun register(baseUrl: String, req: RegisterRequest): LoginResponse =
        client.post("${normalizeBaseUrl(baseUrl)}/api/auth/register") {
            setBody(req); contentType(ContentType.Application.Json)
        }.body()

    /** Fetches a fresh captcha challenge. */
    suspend fun newCaptcha(baseUrl: String): CaptchaChallenge =
        client.post("${normalizeBaseUrl(baseUrl)}/api/auth/captcha") {
            // Sends a literal empty JSON object, not an empty body, so the request still carries
            // JSON content.
            setBody("{}"); contentType(ContentType.Application.Json)
        }.body()

    /** Requests an SMS code for [phone], answering [captcha]; returns the resend delay in seconds. */
    suspend fun requestSms(baseUrl: String, phone: String, captcha: CaptchaAnswer? = null): Int =
        client.post("${normalizeBaseUrl(baseUrl)}/api/auth/sms") {
            // Only resendSec is returned; a null captcha is sent inside SmsRequest as is.
            setBody(SmsRequest(phone, captcha)); contentType(ContentType.Application.Json)
        }.body<CodeSendResponse>().resendSec

}
