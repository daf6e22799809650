package com.fenranix.stub.server

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A running stand-in server; [lastCode] reads what the stand-in SMS / e-mail gateway logged for a phone or address. */
class StubServer internal constructor(private val engine: ApplicationEngine, val port: Int, private val gateway: CodeGateway) {
    val baseUrl: String get() = "http://127.0.0.1:$port"
    fun lastCode(to: String): String? = gateway.last(to)
    fun stop() = engine.stop(100, 1_000)
}

/** Starts the server on 127.0.0.1:[port] (0 = any free port), keeping uploaded blobs under [blobDir]. */
fun startStubServer(port: Int, blobDir: File): StubServer {
    blobDir.mkdirs()
    val seedText = StubServer::class.java.getResource("/seed.json")!!.readText()
    val st = Stub(Db(StubJson.decodeFromString(Seed.serializer(), seedText)), blobDir, CodeGateway(), Captchas())
    val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") { stubModule(st) }
    engine.start(wait = false)
    val actual = runBlocking { engine.resolvedConnectors().first().port }
    return StubServer(engine, actual, st.gateway)
}

/** `main PORT BLOB_DIR` */
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: PORT BLOB_DIR" }
    val server = startStubServer(args[0].toInt(), File(args[1]))
    println("stand-in server on ${server.baseUrl}, blobs in ${File(args[1]).absolutePath}")
    Runtime.getRuntime().addShutdownHook(kotlin.concurrent.thread(start = false) { server.stop() })
    Thread.currentThread().join()
}

val StubJson = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true }

/** What every route needs. */
class Stub(val db: Db, val blobDir: File, val gateway: CodeGateway, val captchas: Captchas)

class ApiError(val status: HttpStatusCode, override val message: String) : RuntimeException(message)

fun fail(status: HttpStatusCode, message: String): Nothing = throw ApiError(status, message)

@Serializable
class ErrorBody(val error: String)

@Serializable
class OkBody(val ok: Boolean = true)

fun Application.stubModule(st: Stub) {
    install(ContentNegotiation) { json(StubJson) }
    install(StatusPages) {
        exception<ApiError> { call, e -> call.respond(e.status, ErrorBody(e.message)) }
        exception<BadRequestException> { call, e -> call.respond(HttpStatusCode.BadRequest, ErrorBody("请求格式错误：${e.cause?.message ?: e.message}")) }
        exception<Throwable> { call, e -> call.respond(HttpStatusCode.InternalServerError, ErrorBody(e.toString())) }
    }
    routing {
        authRoutes(st)
        identityRoutes(st)
        contentRoutes(st)
        fileRoutes(st)
        campusRoutes(st)
        adminRoutes(st)
        aiRoutes(st)
        aiStandInRoutes(st)
    }
}

/** The account behind the request's bearer token; 401 without one, 403 when the account is not active. */
fun ApplicationCall.caller(st: Stub): Account = callerOrNull(st) ?: fail(HttpStatusCode.Unauthorized, "请先登录")

fun ApplicationCall.callerOrNull(st: Stub): Account? {
    val token = request.headers["Authorization"]?.removePrefix("Bearer")?.trim().orEmpty()
    if (token.isEmpty()) return null
    val acc = st.db.accountOf(token) ?: fail(HttpStatusCode.Unauthorized, "登录已失效，请重新登录")
    if (acc.status != "active") fail(HttpStatusCode.Forbidden, "账号已停用")
    return acc
}

val Account.isAdmin get() = role == "schoolAdmin" || role == "superAdmin"

fun Account.requireAdmin(): Account = also { if (!isAdmin) fail(HttpStatusCode.Forbidden, "需要管理员权限") }

fun Account.requireSuper(): Account = also { if (role != "superAdmin") fail(HttpStatusCode.Forbidden, "需要超级管理员权限") }

/** School admins act on their own school only. */
fun Account.requireSchool(schoolId: String): Account =
    also { if (role != "superAdmin" && profile.schoolId != schoolId) fail(HttpStatusCode.Forbidden, "只能管理本校数据") }
