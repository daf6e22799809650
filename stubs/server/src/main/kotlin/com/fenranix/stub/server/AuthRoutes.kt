package com.fenranix.stub.server

import com.fenranix.app.data.remote.CodeSendResponse
import com.fenranix.app.data.remote.EmailVerifyRequest
import com.fenranix.app.data.remote.EmailVerifyResponse
import com.fenranix.app.data.remote.LoginRequest
import com.fenranix.app.data.remote.LoginResponse
import com.fenranix.app.data.remote.RegisterRequest
import com.fenranix.app.data.remote.UserProfileDto
import com.fenranix.app.data.remote.VerifyCapsResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.Serializable

internal val PHONE = Regex("^1\\d{10}$")
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** Body of /api/auth/sms and /api/auth/email/send. */
@Serializable
private class CodeReq(val phone: String = "", val email: String = "", val captcha: CaptchaReply? = null)

/** Codes sent by SMS or e-mail, waiting to be used; each is good for 5 minutes, 5 tries and one use. */
class Codes {
    private class Pending(val code: String, val sentAt: Long, var tries: Int = 0)

    private val pending = HashMap<String, Pending>()
    private val verifiedEmails = HashMap<String, Long>()

    @Synchronized
    fun issue(channel: String, to: String, resendSec: Int, gateway: CodeGateway) {
        val now = System.currentTimeMillis()
        pending[to]?.let {
            val wait = resendSec - (now - it.sentAt) / 1000
            if (wait > 0) fail(HttpStatusCode.TooManyRequests, "请 $wait 秒后再试")
        }
        val code = randomFrom("0123456789", 6)
        pending[to] = Pending(code, now)
        gateway.send(channel, to, code)
    }

    @Synchronized
    fun check(to: String, code: String): Boolean {
        val p = pending[to] ?: return false
        if (System.currentTimeMillis() - p.sentAt > 5 * 60_000L || ++p.tries > 5) {
            pending.remove(to)
            return false
        }
        if (p.code != code.trim()) return false
        pending.remove(to)
        return true
    }

    /** An address proven by /api/auth/email/verify may register once within 30 minutes. */
    @Synchronized
    fun markVerified(email: String) { verifiedEmails[email] = System.currentTimeMillis() }

    @Synchronized
    fun takeVerified(email: String): Boolean =
        verifiedEmails.remove(email)?.let { System.currentTimeMillis() - it < 30 * 60_000L } == true
}

/** Best active tier, by the order of the tier list (later = higher). */
fun State.tierOf(acc: Account, now: Long = System.currentTimeMillis()): String =
    tiers.asReversed().firstOrNull { t -> acc.tiers[t.id]?.let { it == 0L || it > now } == true }?.id ?: "free"

fun State.profileOf(acc: Account): UserProfileDto {
    val tier = tierOf(acc)
    return acc.profile.copy(
        id = acc.id, phone = acc.phone, status = acc.status, tier = tier,
        accountRole = when (acc.role) { "superAdmin" -> "SUPER_ADMIN"; "schoolAdmin" -> "SCHOOL_ADMIN"; else -> "STUDENT" },
        tierExpiry = acc.tiers[tier] ?: 0, tierExpiries = acc.tiers.toMap(),
    )
}

/** What other users may see of an account. */
fun State.publicProfileOf(acc: Account): UserProfileDto = profileOf(acc).let {
    UserProfileDto(
        id = it.id, name = it.name, schoolId = it.schoolId, campus = it.campus, college = it.college, major = it.major,
        enrollmentYears = it.enrollmentYears, avatar = it.avatar, realNameVerified = it.realNameVerified,
        schoolVerified = it.schoolVerified, tier = it.tier, accountRole = it.accountRole, status = it.status,
    )
}

fun State.schoolOfEmail(email: String): String? {
    val domain = email.substringAfter('@').lowercase()
    return schools.firstOrNull { s -> s.emailDomains.any { domain == it.lowercase() || domain.endsWith("." + it.lowercase()) } }?.id
}

private fun Stub.loginResponse(acc: Account) = db.tx { s ->
    LoginResponse(db.issueToken(acc.id), acc.id, acc.profile.name, acc.role, acc.profile.schoolId, s.tierOf(acc))
}

fun Route.authRoutes(st: Stub) {
    val codes = Codes()
    fun settings() = st.db.tx { it.config.toMap() }
    fun resendSec(cfg: Map<String, String>) = cfg["code_resend_sec"]?.toIntOrNull() ?: 60

    post("/api/auth/captcha") {
        val cfg = settings()
        call.respond(st.captchas.issue(cfg["captcha_type"].orEmpty(), cfg["hcaptcha_site_key"].orEmpty()))
    }

    post("/api/auth/sms") {
        val req = call.receive<CodeReq>()
        val phone = req.phone.trim()
        if (!PHONE.matches(phone)) fail(HttpStatusCode.BadRequest, "手机号格式不正确")
        val cfg = settings()
        if (!st.captchas.check(req.captcha, cfg["hcaptcha_site_key"].orEmpty())) fail(HttpStatusCode.Forbidden, "人机验证未通过")
        codes.issue("sms", phone, resendSec(cfg), st.gateway)
        call.respond(CodeSendResponse(true, resendSec(cfg)))
    }

    post("/api/auth/email/send") {
        val req = call.receive<CodeReq>()
        val email = req.email.trim().lowercase()
        if (!EMAIL.matches(email)) fail(HttpStatusCode.BadRequest, "邮箱格式不正确")
        if (st.db.tx { it.schoolOfEmail(email) } == null) fail(HttpStatusCode.BadRequest, "请使用已登记学校的邮箱")
        val cfg = settings()
        if (!st.captchas.check(req.captcha, cfg["hcaptcha_site_key"].orEmpty())) fail(HttpStatusCode.Forbidden, "人机验证未通过")
        codes.issue("email", email, resendSec(cfg), st.gateway)
        call.respond(CodeSendResponse(true, resendSec(cfg)))
    }

    // A proven address marks the logged-in caller as school-verified, or lets a new account register with it.
    post("/api/auth/email/verify") {
        val req = call.receive<EmailVerifyRequest>()
        val email = req.email.trim().lowercase()
        if (!codes.check(email, req.code)) return@post call.respond(EmailVerifyResponse(false, ""))
        val me = call.callerOrNull(st)
        val schoolId = st.db.tx { s ->
            val school = s.schoolOfEmail(email).orEmpty()
            if (me != null) me.profile = me.profile.copy(email = email, schoolId = school, schoolVerified = true, verifyMethod = "email")
            school
        }
        if (me == null) codes.markVerified(email)
        call.respond(EmailVerifyResponse(true, schoolId))
    }

    get("/api/auth/verify-caps") {
        call.respond(VerifyCapsResponse(realName = true, xuexin = true, schoolEmail = st.db.tx { s -> s.schools.any { it.emailDomains.isNotEmpty() } }))
    }

    // Phone + SMS code, or school e-mail + its code (the phone is then optional).
    post("/api/auth/register") {
        val r = call.receive<RegisterRequest>()
        val phone = r.phone.trim()
        val email = r.email.trim().lowercase()
        if (email.isEmpty() && !PHONE.matches(phone)) fail(HttpStatusCode.BadRequest, "手机号格式不正确")
        if (phone.isNotEmpty() && !PHONE.matches(phone)) fail(HttpStatusCode.BadRequest, "手机号格式不正确")
        if (r.password.isNotEmpty() && r.password.length < 6) fail(HttpStatusCode.BadRequest, "密码至少 6 位")
        fun checkFree() = st.db.tx { s ->
            if (phone.isNotEmpty() && s.accountByLogin(phone) != null) fail(HttpStatusCode.Conflict, "手机号已注册")
            if (email.isNotEmpty() && s.accountByLogin(email) != null) fail(HttpStatusCode.Conflict, "邮箱已注册")
            if (email.isNotEmpty()) s.schoolOfEmail(email) ?: fail(HttpStatusCode.BadRequest, "请使用已登记学校的邮箱")
            else s.schools.firstOrNull { it.id == r.schoolId }?.id ?: fail(HttpStatusCode.BadRequest, "学校不存在")
        }
        checkFree()
        val ok = if (email.isNotEmpty()) codes.check(email, r.code) || codes.takeVerified(email) else codes.check(phone, r.code)
        if (!ok) fail(HttpStatusCode.BadRequest, "验证码错误或已过期")
        val acc = st.db.tx { s ->
            val schoolId = checkFree()
            val id = newId("u")
            Account(
                id, phone, hashPassword(r.password), "student", roleLabelOf("student"),
                UserProfileDto(
                    id = id, name = r.name.trim().ifEmpty { "用户" + (phone.takeLast(4).ifEmpty { email.substringBefore('@') }) },
                    schoolId = schoolId, college = r.college.trim(), phone = phone, email = email,
                    schoolVerified = email.isNotEmpty(), verifyMethod = if (email.isNotEmpty()) "email" else "",
                ),
            ).also { s.accounts[id] = it }
        }
        call.respond(st.loginResponse(acc))
    }

    post("/api/auth/login") {
        val r = call.receive<LoginRequest>()
        val login = r.phone.trim().let { if (it.contains('@')) it.lowercase() else it }
        val acc = if (r.mode == "sms") {
            if (!codes.check(login, r.code)) fail(HttpStatusCode.Unauthorized, "验证码错误或已过期")
            st.db.tx { it.accountByLogin(login) } ?: fail(HttpStatusCode.NotFound, "手机号未注册")
        } else {
            st.db.tx { it.accountByLogin(login) }?.takeIf { checkPassword(it.passwordHash, r.password) }
                ?: fail(HttpStatusCode.Unauthorized, "手机号或密码不正确")
        }
        if (acc.status != "active") fail(HttpStatusCode.Forbidden, "账号已停用")
        fun rank(role: String) = when (role) { "superAdmin" -> 2; "schoolAdmin" -> 1; else -> 0 }
        if (rank(acc.role) < rank(r.role)) fail(HttpStatusCode.Forbidden, "该账号没有管理员权限")
        call.respond(st.loginResponse(acc))
    }

    // Own profile in full (admins see everyone's); others get the public part.
    get("/api/me/{id}") {
        val me = call.caller(st)
        val id = call.parameters["id"].orEmpty()
        call.respond(st.db.tx { s ->
            val acc = s.accounts[id] ?: fail(HttpStatusCode.NotFound, "用户不存在")
            if (acc.id == me.id || me.isAdmin) s.profileOf(acc) else s.publicProfileOf(acc)
        })
    }

    // Only the fields a user may edit; tier, role, status and verification stay the server's.
    put("/api/me") {
        val me = call.caller(st)
        val d = call.receive<UserProfileDto>()
        call.respond(st.db.tx { s ->
            val phone = d.phone.trim().ifEmpty { me.phone }
            val email = d.email.trim().lowercase()
            if (phone != me.phone && (!PHONE.matches(phone) || s.accountByLogin(phone) != null)) fail(HttpStatusCode.Conflict, "手机号不可用")
            if (email.isNotEmpty() && email != me.profile.email && s.accountByLogin(email) != null) fail(HttpStatusCode.Conflict, "邮箱已被使用")
            val school = if (s.schools.any { it.id == d.schoolId }) d.schoolId else me.profile.schoolId
            me.phone = phone
            me.profile = me.profile.copy(
                name = d.name.trim().ifEmpty { me.profile.name }, gender = d.gender, birthDate = d.birthDate,
                idCardNo = d.idCardNo, nativePlace = d.nativePlace, schoolId = school, campus = d.campus,
                studentNo = d.studentNo, college = d.college, major = d.major, enrollmentYears = d.enrollmentYears,
                email = email, wechat = d.wechat, qq = d.qq, alipay = d.alipay, courses = d.courses, avatar = d.avatar,
                schoolVerified = me.profile.schoolVerified && school == me.profile.schoolId,
            )
            s.profileOf(me)
        })
    }
}
