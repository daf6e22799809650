package com.fenranix.stub.server

import com.fenranix.app.data.remote.ActivationCodeDto
import com.fenranix.app.data.remote.AdminConnectorDto
import com.fenranix.app.data.remote.AdminTierDto
import com.fenranix.app.data.remote.AdminUserDto
import com.fenranix.app.data.remote.CreateActivationCodeRequest
import com.fenranix.app.data.remote.CreateUserRequest
import com.fenranix.app.data.remote.ImportActivationCodesRequest
import com.fenranix.app.data.remote.NoticeSourceDto
import com.fenranix.app.data.remote.RedeemCodeRequest
import com.fenranix.app.data.remote.RedeemCodeResponse
import com.fenranix.app.data.remote.ServerConfigItemDto
import com.fenranix.app.data.remote.UserProfileDto
import com.fenranix.app.data.remote.UserStatusRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.time.Instant

/**
 * Reports the tier through tierOf, not the raw tiers map.
 */
private fun State.adminUser(a: Account) =
    AdminUserDto(a.id, a.profile.name, a.profile.studentNo, a.profile.college, a.roleLabel, tierOf(a), a.status, a.profile.courses)

/** Super admins manage everyone; school admins the non-super accounts of their school. */
private fun Account.manages(a: Account) =
    role == "superAdmin" || (role == "schoolAdmin" && a.role != "superAdmin" && a.profile.schoolId == profile.schoolId)

/**
 * A caller always sees their own account, even one that manages nobody.
 */
private fun State.usersOf(me: Account) = accounts.values.filter { me.manages(it) || it.id == me.id }

/** An admin-set tier has no expiry and replaces what the user had; free clears it. */
private fun State.setTier(a: Account, tier: String) {
    // Setting the tier a user already has returns early, so an existing expiry is not reset.
    if (tier == tierOf(a)) return
    if (tier(tier) == null) fail(HttpStatusCode.BadRequest, "会员等级不存在：$tier")
    a.tiers.clear()
    // A stored expiry of 0 means no expiry; the redeem route keeps 0 as it is.
    if (tier != "free") a.tiers[tier] = 0
}

private fun Stub.removeAccount(s: State, a: Account) {
    // The db also drops the removed account's tokens.
    s.accounts.remove(a.id)
    db.dropTokens(a.id)
}

private fun State.configItems() = CONFIG_DEFS.map {
    val v = config[it.name].orEmpty()
    // Every CONFIG_DEFS item is listed; an unset item shows an empty value with isSet false, and
    // secret is always false.
    ServerConfigItemDto(it.name, it.group, secret = false, label = it.label, live = true, value = v, isSet = v.isNotEmpty())
}

private fun State.checkCodeTier(tier: String, months: Int, where: String = "") {
    // free is not a valid tier for a code, and months must be 1 to 120; where puts the CSV line in
    // front of the message.
    if (tier == "free" || tier(tier) == null) fail(HttpStatusCode.BadRequest, "${where}会员等级无效：$tier")
    if (months !in 1..120) fail(HttpStatusCode.BadRequest, "${where}月数须在 1–120 之间")
}

/**
 * Three groups from randomFrom(..., 4), joined with dashes.
 */
private fun newCode() = List(3) { randomFrom("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 4) }.joinToString("-")

fun Route.adminRoutes(st: Stub) {
    // ---- users ----
    get("/api/admin/users") {
        val me = call.caller(st).requireAdmin()
        call.respond(st.db.tx { s -> s.usersOf(me).map { s.adminUser(it) } })
    }
    // The list comes back whole: listed users are updated, managed users left out are deleted.
    put("/api/admin/users") {
        val me = call.caller(st).requireAdmin()
        // If an id appears twice in the body, the last entry wins.
        val byId = call.receive<List<AdminUserDto>>().associateBy { it.id }
        call.respond(st.db.tx { s ->
            for (a in s.accounts.values.filter { me.manages(it) && it.id != me.id }) {
                val d = byId[a.id]
                // A managed account that is missing from the body or has status deleted is
                // removed.
                if (d == null || d.status == "deleted") { st.removeAccount(s, a); continue }
                a.profile = a.profile.copy(name = d.name, studentNo = d.sid, college = d.college, courses = d.courses)
                a.status = d.status
                s.setTier(a, d.tier)
                // Only a super admin may give the super role; when a school admin tries, role and
                // label stay as they were, while the other fields still apply.
                if (me.role == "superAdmin" || roleOf(d.role) != "superAdmin") {
                    a.role = roleOf(d.role)
                    a.roleLabel = d.role.ifBlank { roleLabelOf(a.role) }
                }
            }
            // The response is the caller's whole view after the changes.
            s.usersOf(me).map { s.adminUser(it) }
        })
    }
    post("/api/admin/users/create") {
        val me = call.caller(st).requireAdmin()
        val r = call.receive<CreateUserRequest>()
        val phone = r.phone.trim()
        if (r.name.isBlank()) fail(HttpStatusCode.BadRequest, "姓名不能为空")
        if (!PHONE.matches(phone)) fail(HttpStatusCode.BadRequest, "手机号格式不正确")
        if (r.password.length < 6) fail(HttpStatusCode.BadRequest, "密码至少 6 位")
        val role = roleOf(r.role)
        // Checked before the transaction, so a forbidden role creates nothing.
        if (role == "superAdmin" && me.role != "superAdmin") fail(HttpStatusCode.Forbidden, "需要超级管理员权限")
        call.respond(st.db.tx { s ->
            if (s.accountByLogin(phone) != null) fail(HttpStatusCode.Conflict, "手机号已注册")
            val id = newId("u")
            val a = Account(
                id, phone, hashPassword(r.password), role, r.role.ifBlank { roleLabelOf(role) },
                UserProfileDto(id = id, name = r.name.trim(), schoolId = me.profile.schoolId, college = r.college.trim(), phone = phone),
            )
            // This runs before the account is stored, so an unknown tier fails the request and
            // nothing is added.
            s.setTier(a, r.tier.lowercase())
            s.accounts[id] = a
            s.adminUser(a)
        })
    }
    suspend fun setStatus(call: io.ktor.server.application.ApplicationCall, deleted: Boolean) {
        val me = call.caller(st).requireAdmin()
        val r = call.receive<UserStatusRequest>()
        st.db.tx { s ->
            val a = s.accounts[r.id]?.takeIf { me.manages(it) && it.id != me.id } ?: fail(HttpStatusCode.NotFound, "用户不存在")
            // A status of deleted removes the account even on the status route.
            if (deleted || r.status == "deleted") st.removeAccount(s, a) else a.status = r.status
        }
        call.respondText("ok")
    }
    post("/api/admin/users/status") { setStatus(call, deleted = false) }
    post("/api/admin/users/delete") { setStatus(call, deleted = true) }

    // ---- tiers, connectors, notice sources: lists replaced whole ----
    get("/api/admin/tiers") { call.respond(st.db.tx { it.tiers.toList() }) }
    put("/api/admin/tiers") {
        call.caller(st).requireSuper()
        val list = call.receive<List<AdminTierDto>>()
        // An empty list and duplicate ids are both rejected with the same message.
        if (list.isEmpty() || list.map { it.id }.toSet().size != list.size) fail(HttpStatusCode.BadRequest, "等级 id 不能重复")
        // The stored list is replaced in place, and the list as sent is returned.
        call.respond(st.db.tx { s -> s.tiers.clear(); s.tiers += list; list })
    }
    get("/api/admin/connectors") {
        call.caller(st).requireAdmin()
        call.respond(st.db.tx { it.connectors })
    }
    put("/api/admin/connectors") {
        call.caller(st).requireAdmin()
        val list = call.receive<List<AdminConnectorDto>>()
        call.respond(st.db.tx { it.connectors = list; list })
    }
    get("/api/admin/notice-sources") {
        call.caller(st).requireAdmin()
        call.respond(st.db.tx { it.noticeSources })
    }
    put("/api/admin/notice-sources") {
        call.caller(st).requireAdmin()
        val list = call.receive<List<NoticeSourceDto>>()
        call.respond(st.db.tx { it.noticeSources = list; list })
    }

    // ---- server settings ----
    get("/api/admin/config") {
        call.caller(st).requireSuper()
        call.respond(st.db.tx { it.configItems() })
    }
    put("/api/admin/config") {
        call.caller(st).requireSuper()
        val updates = call.receive<Map<String, String>>()
        // Every key is checked before any is stored, so one bad entry rejects the whole update.
        for ((k, v) in updates) when {
            CONFIG_DEFS.none { it.name == k } -> fail(HttpStatusCode.BadRequest, "未知配置项：$k")
            k == "captcha_type" && v !in setOf("slide", "char") -> fail(HttpStatusCode.BadRequest, "captcha_type 只能是 slide 或 char")
            // A value that is not an integer becomes -1 and is rejected, while "0" passes.
            k == "code_resend_sec" && (v.toIntOrNull() ?: -1) < 0 -> fail(HttpStatusCode.BadRequest, "code_resend_sec 须为非负整数")
        }
        // Values are trimmed only when stored; the checks above use them untrimmed, so " slide"
        // fails captcha_type.
        call.respond(st.db.tx { s -> s.config += updates.mapValues { it.value.trim() }; s.configItems() })
    }
    post("/api/admin/reset") {
        call.caller(st).requireSuper()
        st.db.reset()
        // listFiles gives null when the directory is missing, and then nothing is deleted.
        st.blobDir.listFiles()?.forEach { it.delete() }
        call.respondText("ok")
    }

    // ---- activation codes and redeeming them ----
    get("/api/admin/activation-codes") {
        call.caller(st).requireSuper()
        call.respond(st.db.tx { s -> s.codes.values.sortedByDescending { it.createdAt } })
    }
    post("/api/admin/activation-codes") {
        call.caller(st).requireSuper()
        val r = call.receive<CreateActivationCodeRequest>()
        // The count is checked before the transaction; tier and months are checked inside it.
        if (r.count !in 1..1000) fail(HttpStatusCode.BadRequest, "数量须在 1–1000 之间")
        call.respond(st.db.tx { s ->
            s.checkCodeTier(r.tier, r.months)
            val now = System.currentTimeMillis()
            // Every code in the batch shares one createdAt.
            List(r.count) {
                var code = newCode()
                // Each new code is stored at once, so later codes in the same batch are checked
                // against it too.
                while (s.codes.values.any { it.code == code }) code = newCode()
                ActivationCodeDto(newId("ac"), code, r.tier, r.months, createdAt = now, note = r.note.trim()).also { s.codes[it.id] = it }
            }
        })
    }
    // CSV lines "code[,tier[,months[,note]]]"; a header line starting with "code" and known codes are skipped.
    post("/api/admin/activation-codes/import") {
        call.caller(st).requireSuper()
        val csv = call.receive<ImportActivationCodesRequest>().csv
        call.respond(st.db.tx { s ->
            val now = System.currentTimeMillis()
            // i + 1 gives the 1-based line number used in error messages.
            val rows = csv.lines().mapIndexedNotNull { i, line ->
                val c = line.split(',').map { it.trim() }
                // split always yields at least one field, so c[0] exists; blank lines and a header
                // starting with "code" are skipped.
                if (c[0].isEmpty() || c[0].equals("code", ignoreCase = true)) return@mapIndexedNotNull null
                val where = "第 ${i + 1} 行："
                if (!Regex("^[A-Za-z0-9-]{4,64}$").matches(c[0])) fail(HttpStatusCode.BadRequest, "${where}激活码格式不正确")
                val tier = c.getOrNull(1)?.ifEmpty { null }?.lowercase() ?: "plus"
                // Defaults are tier plus and 1 month; a month field that is not a number becomes 0
                // and is then rejected, so "ABCD,,x" fails.
                val months = c.getOrNull(2)?.ifEmpty { null }?.let { it.toIntOrNull() ?: 0 } ?: 1
                s.checkCodeTier(tier, months, where)
                // The columns after the third are joined back with commas, so a note may contain
                // commas.
                ActivationCodeDto(newId("ac"), c[0], tier, months, createdAt = now, note = c.drop(3).joinToString(",").trim())
            }
            // Any invalid row has already failed the whole import before anything is stored.
            // Duplicates within the CSV keep their first row, ignoring case, and codes already
            // stored are dropped; only the new rows are saved and returned.
            rows.distinctBy { it.code.uppercase() }
                .filter { r -> s.codes.values.none { it.code.equals(r.code, ignoreCase = true) } }
                .onEach { s.codes[it.id] = it }
        })
    }
    delete("/api/admin/activation-codes/{id}") {
        call.caller(st).requireSuper()
        val id = call.parameters["id"].orEmpty()
        // An unknown id gives 404.
        st.db.tx { s -> s.codes.remove(id) ?: fail(HttpStatusCode.NotFound, "激活码不存在") }
        call.respond(OkBody())
    }
    // One use per code; the tier's expiry moves on by the code's months (from now, or from a later expiry).
    post("/api/membership/redeem") {
        val me = call.caller(st)
        val code = call.receive<RedeemCodeRequest>().code.trim()
        call.respond(st.db.tx { s ->
            val c = s.codes.values.firstOrNull { it.code.equals(code, ignoreCase = true) }
                ?: return@tx RedeemCodeResponse(error = "激活码无效")
            // Any non-empty usedBy marks the code as spent.
            if (c.usedBy.isNotEmpty()) return@tx RedeemCodeResponse(error = "激活码已被使用")
            if (s.tier(c.tier) == null) return@tx RedeemCodeResponse(error = "该激活码对应的会员等级已下线")
            val now = System.currentTimeMillis()
            val cur = me.tiers[c.tier]
            // An expiry of 0 stays 0. Otherwise the months are added in the system zone, starting
            // from the later of now and the current expiry (now if the tier is absent); a tier
            // with 2 months left plus a 3-month code ends 5 months from now.
            val expiry = if (cur == 0L) 0L else Instant.ofEpochMilli(maxOf(now, cur ?: 0L)).atZone(java.time.ZoneId.systemDefault())
                .plusMonths(c.months.toLong()).toInstant().toEpochMilli()
            me.tiers[c.tier] = expiry
            // The code is marked used in the same transaction that extends the tier.
            s.codes[c.id] = c.copy(usedBy = me.id, usedAt = now)
            RedeemCodeResponse(c.tier, c.months, expiry)
        })
    }
}
