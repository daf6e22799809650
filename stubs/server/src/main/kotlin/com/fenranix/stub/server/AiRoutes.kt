package com.fenranix.stub.server

import com.fenranix.app.data.remote.AiConversationDto
import com.fenranix.app.data.remote.AiProviderDto
import com.fenranix.app.data.remote.AiUsageDto
import com.fenranix.app.data.remote.UsageWindowDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

private fun weekStart(): Long = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

/** The caller's AI usage against their tier: a rolling 5-hour window and the calendar week (a quota of 0 = no limit). */
fun State.usageOf(acc: Account): AiUsageDto {
    val tier = tier(tierOf(acc))
    val now = System.currentTimeMillis()
    val recs = usage[acc.id].orEmpty()
    val week = weekStart()
    val inWeek = recs.filter { it.at >= week }
    val in5h = recs.filter { it.at > now - 5 * HOUR }
    val windows = buildList {
        val q5 = tier?.aiQuota5h ?: 0
        if (q5 > 0) {
            val used = in5h.sumOf { it.credits }
            add(UsageWindowDto("5h", q5, used, (q5 - used).coerceAtLeast(0), (in5h.minOfOrNull { it.at } ?: now) + 5 * HOUR))
        }
        val qw = tier?.aiQuotaWeek ?: 0
        if (qw > 0) {
            val used = inWeek.sumOf { it.credits }
            add(UsageWindowDto("week", qw, used, (qw - used).coerceAtLeast(0), week + 7 * DAY))
        }
    }
    return AiUsageDto(
        tier = tierOf(acc), windows = windows, allowedModels = tier?.aiModels.orEmpty(),
        tokensUsedWeek = inWeek.sumOf { it.credits }, imageQuotaWeek = tier?.aiImageQuotaWeek ?: 0,
        imageUsedWeek = inWeek.sumOf { it.images }.toLong(),
    )
}

/** The model named [name] (model name or id) of [kind], if the caller's tier may use it and has quota left. */
fun State.modelFor(acc: Account, name: String, kind: String): AiProviderDto {
    val m = aiModels.firstOrNull { (it.modelName == name || it.id == name) && it.kind == kind }
        ?: fail(HttpStatusCode.BadRequest, "模型不存在：$name")
    val u = usageOf(acc)
    if (u.allowedModels.isNotEmpty() && m.id !in u.allowedModels && m.modelName !in u.allowedModels) {
        fail(HttpStatusCode.Forbidden, "当前会员等级不可使用该模型")
    }
    if (u.windows.any { it.remainingCredits <= 0 }) fail(HttpStatusCode.TooManyRequests, "AI 额度已用完，请稍后再试或升级会员")
    if (kind == "image" && u.imageQuotaWeek > 0 && u.imageUsedWeek >= u.imageQuotaWeek) fail(HttpStatusCode.TooManyRequests, "本周生图次数已用完")
    return m
}

fun State.charge(acc: Account, credits: Long, images: Int = 0) {
    usage.getOrPut(acc.id) { mutableListOf() } += UsageRec(System.currentTimeMillis(), credits, images)
}

fun Route.aiRoutes(st: Stub) {
    get("/api/ai/usage") {
        val me = call.caller(st)
        call.respond(st.db.tx { it.usageOf(me) })
    }

    get("/api/ai/conversations") {
        val me = call.caller(st)
        call.respond(st.db.tx { s -> s.conversations[me.id].orEmpty().values.sortedByDescending { it.updatedAt } })
    }
    // Upsert by id; an older copy never overwrites a newer one.
    post("/api/ai/conversations/upsert") {
        val me = call.caller(st)
        val list = call.receive<List<AiConversationDto>>()
        st.db.tx { s ->
            val mine = s.conversations.getOrPut(me.id) { LinkedHashMap() }
            list.forEach { c -> if ((mine[c.id]?.updatedAt ?: Long.MIN_VALUE) <= c.updatedAt) mine[c.id] = c }
        }
        call.respond(OkBody())
    }

    // Models: everyone reads them (keys only for super admins); super admins replace the list.
    get("/api/aip") {
        val me = call.callerOrNull(st)
        call.respond(st.db.tx { s -> s.aiModels.map { if (me?.role == "superAdmin") it else it.copy(apiKey = "") } })
    }
    put("/api/aip") {
        call.caller(st).requireSuper()
        val list = call.receive<List<AiProviderDto>>()
        if (list.map { it.id }.toSet().size != list.size) fail(HttpStatusCode.BadRequest, "模型 id 不能重复")
        call.respond(st.db.tx { s ->
            // A blank key keeps the stored one, since readers get keys blanked.
            val next = list.map { m -> if (m.apiKey.isEmpty()) m.copy(apiKey = s.aiModels.firstOrNull { it.id == m.id }?.apiKey.orEmpty()) else m }
            s.aiModels.clear()
            s.aiModels += next
            next
        })
    }
}
