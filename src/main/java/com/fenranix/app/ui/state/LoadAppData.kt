/*
 * Fetches every piece of data the app needs in parallel and gathers it into one AppData value.
 * Seventeen loaders on AppViewModel are started together as async jobs on Dispatchers.IO, so the
 * slow ones overlap. The function then waits for each result in turn and builds AppData from the
 * collected values.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.AppData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * The async jobs are children of the receiver scope, so the caller controls their lifetime and
 * cancellation. The call only returns once every job has been awaited.
 */
suspend fun CoroutineScope.loadAppData(model: AppViewModel, base: String, uid: String): AppData {
    // The server loaders take base, and loadCourses also takes uid. The loaders are not tied to
    // one another, so their start order carries no meaning.
    val schoolsD = async(Dispatchers.IO) { model.loadSchools(base) }
    val timelineD = async(Dispatchers.IO) { model.loadTimeline(base) }
    val coursePlatformsD = async(Dispatchers.IO) { model.coursePlatforms(base) }
    val onlineCoursesD = async(Dispatchers.IO) { model.loadOnlineCourses(base) }
    val coursesD = async(Dispatchers.IO) { model.loadCourses(base, uid) }
    val campusTilesD = async(Dispatchers.IO) { model.campusTiles(base) }
    val campusServicesD = async(Dispatchers.IO) { model.campusServices(base) }
    val marketD = async(Dispatchers.IO) { model.loadMarket(base) }
    val wallPostsD = async(Dispatchers.IO) { model.loadWallPosts(base) }
    val noticesD = async(Dispatchers.IO) { model.loadNotices(base) }
    val filesD = async(Dispatchers.IO) { model.loadFiles(base) }
    val adminUsersD = async(Dispatchers.IO) { model.adminUsers(base) }
    val adminTiersD = async(Dispatchers.IO) { model.adminTiers(base) }
    val connectorsD = async(Dispatchers.IO) { model.connectors(base) }
    val noticeSourcesD = async(Dispatchers.IO) { model.loadNoticeSources(base) }
    // Notes and events are loaded by methods that take neither base nor uid.
    val notesD = async(Dispatchers.IO) { model.loadLocalNotes() }
    val eventsD = async(Dispatchers.IO) { model.loadLocalEvents() }

    // The await order differs from the launch order but does not change timing, since all jobs
    // already run together. If a job fails, await rethrows its exception here.
    val schools = schoolsD.await()
    val timeline = timelineD.await()
    val notes = notesD.await()
    val coursePlatforms = coursePlatformsD.await()
    val onlineCourses = onlineCoursesD.await()
    val courses = coursesD.await()
    val campusTiles = campusTilesD.await()
    val campusServices = campusServicesD.await()
    val market = marketD.await()
    val wallPosts = wallPostsD.await()
    val notices = noticesD.await()
    val files = filesD.await()
    val adminUsers = adminUsersD.await()
    val events = eventsD.await()
    val adminTiers = adminTiersD.await()
    val connectors = connectorsD.await()
    val noticeSources = noticeSourcesD.await()

    return AppData(
        schools = schools,
        timeline = timeline,
        notes = notes,
        coursePlatforms = coursePlatforms,
        onlineCourses = onlineCourses,
        courses = courses,
        campusTiles = campusTiles,
        campusServices = campusServices,
        market = market,
        wallPosts = wallPosts,
        notices = notices,
        files = files,
        adminUsers = adminUsers,
        events = events,
        adminTiers = adminTiers,
        connectors = connectors,
        noticeSources = noticeSources,
    )
}
