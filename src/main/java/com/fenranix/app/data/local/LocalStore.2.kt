package com.fenranix.app.data.local

import com.fenranix.app.data.db.dao.AisDao
import com.fenranix.app.data.db.dao.CampusWallDao
import com.fenranix.app.data.db.dao.CourseDao
import com.fenranix.app.data.db.dao.MarketDao
import com.fenranix.app.data.db.dao.NoteDao
import com.fenranix.app.data.db.dao.SchoolDao
import com.fenranix.app.data.db.dao.UserDao
import com.fenranix.app.data.model.AiModel
import com.fenranix.app.data.model.AppData
import com.fenranix.app.data.model.SampleData

class LocalStore(
    private val schoolDao: SchoolDao,
    private val courseDao: CourseDao,
    private val noteDao: NoteDao,
    private val marketDao: MarketDao,
    private val wallDao: CampusWallDao,
    private val aisDao: AisDao,
    private val userDao: UserDao,
) {
    /**
     * Only notes and courses are filtered by this id; schools, market items, wall posts and users
     * are read for every owner.
     */
    private var currentUserId = LOCAL_USER_ID

    // Loads the full application data snapshot from the local database DAOs
    // and maps each entity to its model.
    suspend fun localAppData(): AppData {
        // This runs before any DAO read. aiModels() below calls it again, so it runs twice for
        // each snapshot.
        seedIfEmpty()
        return AppData(
            schools = schoolDao.allOnce().map { toSchool(it) },
            majors = emptyList(),
            notes = noteDao.allOnceByOwner(currentUserId).map { toNote(it) }.sortedBy { it.title },
            coursePlatforms = SampleData.coursePlatforms,
            announcements = emptyList(),
            courses = courseDao.allOnceByOwner(currentUserId).map { toCourse(it) },
            campusTiles = SampleData.campusTiles,
            campusServices = SampleData.campusServices,
            marketItems = marketDao.allOnce().map { toMarket(it) },
            // Soft-deleted wall posts are left out.
            wallPosts = wallDao.allOnce().filter { !it.sync.deleted }.map { toWallPost(it) }.sortedByDescending { it.createdAt },
            libraries = libraries(),
            filesOverview = emptyList(),
            files = files(),
            adminUsers = userDao.allOnce().map { toAdminUser(it) },
            eventItems = events(),
            aiModels = aiModels(),
        )
    }

    suspend fun aiModels(): List<AiModel> {
        // This is repeated here so aiModels() can be called on its own without localAppData()
        // running first.
        seedIfEmpty()
        return aisDao.allOnce().map { toAiModel(it) }
    }

}
