package com.fenranix.stub.server

import com.fenranix.app.data.remote.CourseDto
import com.fenranix.app.data.remote.EventDto
import com.fenranix.app.data.remote.IdsRequest
import com.fenranix.app.data.remote.IslandEventDto
import com.fenranix.app.data.remote.MarketItemDto
import com.fenranix.app.data.remote.MessageDto
import com.fenranix.app.data.remote.NoteDto
import com.fenranix.app.data.remote.NoteSyncDto
import com.fenranix.app.data.remote.NoticeDto
import com.fenranix.app.data.remote.TimelineItemDto
import com.fenranix.app.data.remote.TimelineSectionDto
import com.fenranix.app.data.remote.WallPostDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

private val zone: ZoneId get() = ZoneId.systemDefault()

/** "yyyy-M-d H:mm" (or with 'T'), or "yyyy-M-d" meaning 23:59 of that day, as the app writes event times. */
private fun parseTime(s: String): Long? {
    val m = Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2}))?").find(s.trim()) ?: return null
    val (y, mo, d, h, mi) = m.destructured
    return runCatching {
        LocalDateTime.of(y.toInt(), mo.toInt(), d.toInt(), h.ifEmpty { "23" }.toInt(), mi.ifEmpty { "59" }.toInt())
            .atZone(zone).toInstant().toEpochMilli()
    }.getOrNull()
}

/** Each live event's next point in time: (event, point name, time), soonest first. */
private fun nextPoints(events: Collection<EventDto>, from: Long) = events
    .filter { it.active && !it.deleted }
    .mapNotNull { e ->
        val points = runCatching { StubJson.parseToJsonElement(e.timeline).jsonObject }.getOrNull() ?: return@mapNotNull null
        points.mapNotNull { (name, v) -> (v as? JsonPrimitive)?.contentOrNull?.let(::parseTime)?.let { name to it } }
            .filter { it.second >= from }.minByOrNull { it.second }?.let { Triple(e, it.first, it.second) }
    }
    .sortedBy { it.third }

private fun State.eventsOf(userId: String) = events.values.filter { it.ownerId == userId }

/**
 * The school's notices as events with ids "notice-<id>", as the app caches them: the channel {"school": tag} marks
 * them as the school's, and the body goes where the app reads an event's text ("review").
 */
private fun State.noticeEvents(schoolId: String) = notices[schoolId].orEmpty().map { n ->
    EventDto(
        eventId = "notice-${n.id}", channel = buildJsonObject { put("school", JsonPrimitive(n.tag)) }.toString(),
        capturedAt = noticesAt[schoolId] ?: 0, title = n.title,
        eventType = "notice", original = buildJsonObject { put("time", JsonPrimitive(n.time)); put("review", JsonPrimitive(n.body)) }.toString(),
        ownerId = null,
    )
}

fun Route.contentRoutes(st: Stub) {
    // ---- notes (card notes, replaced as a list) and synced notes (upserted by id) ----
    get("/api/notes") {
        val me = call.caller(st)
        call.respond(st.db.tx { it.notes[me.id].orEmpty() })
    }
    put("/api/notes") {
        val me = call.caller(st)
        val list = call.receive<List<NoteDto>>()
        call.respond(st.db.tx { it.notes[me.id] = list; list })
    }
    get("/api/notes/sync") {
        val me = call.caller(st)
        call.respond(st.db.tx { s -> s.noteSync.values.filter { it.ownerId == me.id } })
    }
    post("/api/notes/upsert") {
        val me = call.caller(st)
        val list = call.receive<List<NoteSyncDto>>()
        st.db.tx { s ->
            for (n in list) {
                val cur = s.noteSync[n.id]
                if (cur == null || cur.ownerId == me.id) s.noteSync[n.id] = n.copy(ownerId = me.id)
            }
        }
        call.respond(OkBody())
    }

    // ---- events, and the timeline and island views made from them ----
    get("/api/events") {
        val me = call.caller(st)
        call.respond(st.db.tx { s -> s.eventsOf(me.id) + s.noticeEvents(me.profile.schoolId) })
    }
    post("/api/events/upsert") {
        val me = call.caller(st)
        val list = call.receive<List<EventDto>>()
        st.db.tx { s -> list.forEach { s.events["${me.id}/${it.eventId}"] = it.copy(ownerId = me.id) } }
        call.respond(OkBody())
    }
    post("/api/events/delete") {
        val me = call.caller(st)
        val ids = call.receive<IdsRequest>().ids
        st.db.tx { s -> ids.forEach { s.events.remove("${me.id}/$it") } }
        call.respond(OkBody())
    }
    // Today / tomorrow / later, from each live event's next point.
    get("/api/timeline") {
        val me = call.caller(st)
        val now = System.currentTimeMillis()
        val today = LocalDate.now(zone)
        val startOfToday = today.atStartOfDay(zone).toInstant().toEpochMilli()
        val points = st.db.tx { s -> nextPoints(s.eventsOf(me.id), startOfToday) }
        val sections = points.groupBy { (_, _, t) ->
            when (Instant.ofEpochMilli(t).atZone(zone).toLocalDate()) {
                today -> "今天"
                today.plusDays(1) -> "明天"
                else -> "之后"
            }
        }
        call.respond(listOf("今天", "明天", "之后").mapNotNull { name ->
            val items = sections[name] ?: return@mapNotNull null
            TimelineSectionDto(name, now = name == "今天", items = items.map { (e, point, t) ->
                val pattern = if (name == "之后") "MM-dd HH:mm" else "HH:mm"
                TimelineItemDto(
                    id = e.eventId, type = e.eventType, title = e.title, sub = point,
                    time = DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(t).atZone(zone)),
                    done = t < now, soon = t >= now && t - now <= HOUR, urgent = e.eventType == "ddl" && t >= now && t - now <= DAY,
                )
            })
        })
    }
    // What comes up in the next 24 hours.
    get("/api/island-events") {
        val me = call.caller(st)
        val now = System.currentTimeMillis()
        val points = st.db.tx { s -> nextPoints(s.eventsOf(me.id), now) }.filter { it.third - now <= DAY }
        call.respond(points.map { (e, point, t) ->
            IslandEventDto(
                e.eventId, e.eventType, e.title, point,
                DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(t).atZone(zone)),
                ((t - now) / 60_000).toInt(), "open",
            )
        })
    }

    // ---- courses (the caller's timetable) and online courses (per school data) ----
    get("/api/courses") {
        val me = call.caller(st)
        call.respond(st.db.tx { it.courses[me.id].orEmpty() })
    }
    put("/api/courses") {
        val me = call.caller(st)
        val list = call.receive<List<CourseDto>>().map { it.copy(ownerId = me.id) }
        call.respond(st.db.tx { it.courses[me.id] = list; list })
    }
    get("/api/online-courses") {
        call.caller(st)
        call.respond(st.db.tx { it.onlineCourses })
    }

    // ---- notices of the caller's school; admins replace the list ----
    get("/api/notices") {
        val me = call.caller(st)
        call.respond(st.db.tx { it.notices[me.profile.schoolId].orEmpty() })
    }
    put("/api/notices") {
        val me = call.caller(st).requireAdmin()
        val list = call.receive<List<NoticeDto>>()
        call.respond(st.db.tx { s ->
            s.notices[me.profile.schoolId] = list
            s.noticesAt[me.profile.schoolId] = System.currentTimeMillis()
            list
        })
    }

    // ---- campus wall: likes are per user, comments are added, only the author (or an admin) edits ----
    get("/api/wall") {
        val me = call.caller(st)
        call.respond(st.db.tx { s ->
            s.wall.values.sortedByDescending { it.post.createdAt }
                .map { it.post.copy(likeCount = it.likers.size, liked = me.id in it.likers) }
        })
    }
    post("/api/wall/upsert") {
        val me = call.caller(st)
        val d = call.receive<WallPostDto>()
        st.db.tx { s ->
            val rec = s.wall[d.id]
            if (rec == null) {
                if (d.content.isBlank() && d.images.isEmpty() && d.attachments.isEmpty()) fail(HttpStatusCode.BadRequest, "内容不能为空")
                val post = d.copy(
                    authorId = me.id, createdAt = d.createdAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
                    authorRealName = me.profile.realNameVerified, authorSchoolVerified = me.profile.schoolVerified,
                )
                s.wall[d.id] = WallRec(post, if (d.liked) mutableSetOf(me.id) else mutableSetOf())
            } else {
                if (rec.post.authorId == me.id || me.isAdmin) {
                    rec.post = rec.post.copy(content = d.content, images = d.images, attachments = d.attachments, topic = d.topic)
                }
                if (d.liked) rec.likers += me.id else rec.likers -= me.id
                val known = rec.post.comments.map { it.id }.toSet()
                rec.post = rec.post.copy(comments = rec.post.comments + d.comments.filter { it.id !in known })
            }
        }
        call.respond(OkBody())
    }
    post("/api/wall/delete") {
        val me = call.caller(st)
        val id = call.request.queryParameters["id"].orEmpty()
        st.db.tx { s ->
            val rec = s.wall[id] ?: fail(HttpStatusCode.NotFound, "帖子不存在")
            if (rec.post.authorId != me.id && !me.isAdmin) fail(HttpStatusCode.Forbidden, "无权删除该帖子")
            s.wall.remove(id)
        }
        call.respond(OkBody())
    }

    // ---- flea market: the list comes back whole; a user adds, edits and drops only their own items ----
    get("/api/market") {
        call.caller(st)
        call.respond(st.db.tx { s -> s.market.values.sortedByDescending { it.createdAt } })
    }
    put("/api/market") {
        val me = call.caller(st)
        val list = call.receive<List<MarketItemDto>>()
        call.respond(st.db.tx { s ->
            val ids = list.map { it.id }.toSet()
            s.market.values.removeAll { it.id !in ids && (it.sellerId == me.id || me.isAdmin) }
            for (d in list) {
                val cur = s.market[d.id]
                if (cur == null) {
                    s.market[d.id] = d.copy(
                        sellerId = me.id, views = 0, createdAt = d.createdAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
                        sellerRealName = me.profile.realNameVerified, sellerSchoolVerified = me.profile.schoolVerified,
                    )
                } else if (cur.sellerId == me.id || me.isAdmin) {
                    s.market[d.id] = d.copy(sellerId = cur.sellerId, views = cur.views, createdAt = cur.createdAt)
                }
            }
            s.market.values.sortedByDescending { it.createdAt }
        })
    }
    // Counts a view by anyone but the seller.
    post("/api/market/{id}/view") {
        val me = call.caller(st)
        val id = call.parameters["id"].orEmpty()
        call.respond(st.db.tx { s ->
            val item = s.market[id] ?: fail(HttpStatusCode.NotFound, "商品不存在")
            (if (item.sellerId == me.id) item else item.copy(views = item.views + 1)).also { s.market[id] = it }
        })
    }

    // ---- market chat threads, readable by their participants ----
    get("/api/messages/thread/{threadId}") {
        val me = call.caller(st)
        val id = call.parameters["threadId"].orEmpty()
        call.respond(st.db.tx { s ->
            val t = s.threads[id] ?: return@tx emptyList()
            if (me.id !in t.participants && !me.isAdmin) fail(HttpStatusCode.Forbidden, "无权查看该会话")
            t.messages.sortedBy { it.sentAt }
        })
    }
    post("/api/messages/send") {
        val me = call.caller(st)
        val d = call.receive<MessageDto>()
        if (d.content.isBlank()) fail(HttpStatusCode.BadRequest, "消息不能为空")
        if (me.id != d.senderId && me.id !in d.participants) fail(HttpStatusCode.Forbidden, "不是该会话的成员")
        st.db.tx { s ->
            val t = s.threads.getOrPut(d.threadId) { ChatThread() }
            if (t.participants.isNotEmpty() && me.id !in t.participants) fail(HttpStatusCode.Forbidden, "不是该会话的成员")
            t.participants += d.participants.ifEmpty { listOf(me.id) }
            if (t.messages.none { it.id == d.id }) t.messages += d.copy(sentAt = d.sentAt.takeIf { it > 0 } ?: System.currentTimeMillis())
        }
        call.respond(OkBody())
    }
}
