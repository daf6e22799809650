package com.fenranix.stub.server

import com.fenranix.app.data.remote.CampusMapDto
import com.fenranix.app.data.remote.CountsDto
import com.fenranix.app.data.remote.HealthDto
import com.fenranix.app.data.remote.LibraryDto
import com.fenranix.app.data.remote.SchoolCampusConfigDto
import com.fenranix.app.data.remote.SchoolDto
import com.fenranix.app.data.remote.SeatAreaDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

private fun State.school(id: String): SchoolDto = schools.firstOrNull { it.id == id } ?: fail(HttpStatusCode.NotFound, "学校不存在")

/** Schools, catalogues and per-school campus data; reading is open, writing is for admins. */
fun Route.campusRoutes(st: Stub) {
    get("/api/health") {
        call.respond(st.db.tx { s ->
            HealthDto(
                status = "ok", name = "fenranix-stub", version = "0.1", time = System.currentTimeMillis(),
                counts = CountsDto(
                    schools = s.schools.size, notes = s.notes.values.sumOf { it.size } + s.noteSync.size,
                    courses = s.courses.values.sumOf { it.size }, market = s.market.size,
                    notices = s.notices.values.sumOf { it.size }, files = s.files.size,
                ),
            )
        })
    }

    get("/api/schools") { call.respond(st.db.tx { it.schools.toList() }) }
    put("/api/schools") {
        call.caller(st).requireSuper()
        val list = call.receive<List<SchoolDto>>()
        if (list.map { it.id }.toSet().size != list.size || list.any { it.id.isBlank() }) fail(HttpStatusCode.BadRequest, "学校 id 不能为空或重复")
        call.respond(st.db.tx { s -> s.schools.clear(); s.schools += list; list })
    }

    get("/api/course-platforms") { call.respond(st.db.tx { it.coursePlatforms }) }
    get("/api/campus/tiles") { call.respond(st.db.tx { it.campusTiles }) }
    get("/api/campus/services") { call.respond(st.db.tx { it.campusServices }) }

    get("/api/library/{schoolId}") {
        val id = call.parameters["schoolId"].orEmpty()
        call.respond(st.db.tx { s -> s.school(id); s.libraries[id] ?: LibraryDto(id) })
    }
    // seats scraped by a member of the school replace the areas that the library endpoint serves
    post("/api/library/{schoolId}/seats") {
        val id = call.parameters["schoolId"].orEmpty()
        call.caller(st).requireSchool(id)
        val areas = call.receive<List<SeatAreaDto>>()
        call.respond(st.db.tx { s ->
            s.school(id)
            (s.libraries[id] ?: LibraryDto(id)).copy(areas = areas, scrapedAt = System.currentTimeMillis()).also { s.libraries[id] = it }
        })
    }

    get("/api/campus/map/{schoolId}") {
        val id = call.parameters["schoolId"].orEmpty()
        call.respond(st.db.tx { s -> s.school(id); s.campusMaps[id] ?: CampusMapDto(id) })
    }
    post("/api/admin/campus/map") {
        val me = call.caller(st).requireAdmin()
        val d = call.receive<CampusMapDto>()
        me.requireSchool(d.schoolId)
        call.respond(st.db.tx { s ->
            s.school(d.schoolId)
            d.copy(updatedAt = System.currentTimeMillis()).also { s.campusMaps[d.schoolId] = it }
        })
    }

    get("/api/campus/config/{schoolId}") {
        val id = call.parameters["schoolId"].orEmpty()
        call.respond(st.db.tx { s -> s.school(id); s.campusConfigs[id] ?: SchoolCampusConfigDto(id) })
    }
    post("/api/admin/campus/config") {
        val me = call.caller(st).requireAdmin()
        val d = call.receive<SchoolCampusConfigDto>()
        me.requireSchool(d.schoolId)
        call.respond(st.db.tx { s -> s.school(d.schoolId); d.also { s.campusConfigs[d.schoolId] = it } })
    }
}
