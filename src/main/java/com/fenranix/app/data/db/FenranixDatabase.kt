/*
 * Declares the Room database that binds the twenty-one entity tables to their twenty-one DAO
 * accessors and hands out one shared instance. Callers go through get, which builds the database
 * on first use and returns the same object afterwards. Every DAO is obtained from that instance,
 * so all of them work on the same fenranix.db file and schema version. List-typed entity fields
 * are stored through Converters, which is registered once for the whole database.
 */
package com.fenranix.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.fenranix.app.data.db.dao.AisDao
import com.fenranix.app.data.db.dao.BooksDao
import com.fenranix.app.data.db.dao.CampusConfigDao
import com.fenranix.app.data.db.dao.CampusMapDao
import com.fenranix.app.data.db.dao.CampusWallDao
import com.fenranix.app.data.db.dao.CardDao
import com.fenranix.app.data.db.dao.ClassTableDao
import com.fenranix.app.data.db.dao.CloudFilesDao
import com.fenranix.app.data.db.dao.CourseDao
import com.fenranix.app.data.db.dao.EventDao
import com.fenranix.app.data.db.dao.FunctionsDao
import com.fenranix.app.data.db.dao.GradesDao
import com.fenranix.app.data.db.dao.InternetDao
import com.fenranix.app.data.db.dao.LibraryDao
import com.fenranix.app.data.db.dao.MarketDao
import com.fenranix.app.data.db.dao.MessageDao
import com.fenranix.app.data.db.dao.NoteDao
import com.fenranix.app.data.db.dao.OnlineCourseDao
import com.fenranix.app.data.db.dao.SchoolDao
import com.fenranix.app.data.db.dao.UserDao
import com.fenranix.app.data.db.dao.UserGroupDao
import com.fenranix.app.data.db.entity.AisEntity
import com.fenranix.app.data.db.entity.BooksEntity
import com.fenranix.app.data.db.entity.CampusConfigEntity
import com.fenranix.app.data.db.entity.CampusMapEntity
import com.fenranix.app.data.db.entity.CampusWallEntity
import com.fenranix.app.data.db.entity.CardEntity
import com.fenranix.app.data.db.entity.ClassTableEntity
import com.fenranix.app.data.db.entity.CloudFilesEntity
import com.fenranix.app.data.db.entity.CourseEntity
import com.fenranix.app.data.db.entity.EventEntity
import com.fenranix.app.data.db.entity.FunctionsEntity
import com.fenranix.app.data.db.entity.GradesEntity
import com.fenranix.app.data.db.entity.InternetEntity
import com.fenranix.app.data.db.entity.LibraryEntity
import com.fenranix.app.data.db.entity.MarketEntity
import com.fenranix.app.data.db.entity.MessageEntity
import com.fenranix.app.data.db.entity.NoteEntity
import com.fenranix.app.data.db.entity.OnlineCourseEntity
import com.fenranix.app.data.db.entity.SchoolEntity
import com.fenranix.app.data.db.entity.UserEntity
import com.fenranix.app.data.db.entity.UserGroupEntity

/**
 * Room 数据库（文件名 fenranix.db，单例，迁移失败时破坏式重建）。
 */
@Database(
    entities = [
        UserEntity::class, NoteEntity::class, CampusWallEntity::class,
        AisEntity::class, SchoolEntity::class, CampusMapEntity::class,
        LibraryEntity::class, BooksEntity::class, ClassTableEntity::class,
        EventEntity::class, CourseEntity::class, GradesEntity::class,
        CardEntity::class, MessageEntity::class, CloudFilesEntity::class,
        MarketEntity::class, FunctionsEntity::class, InternetEntity::class,
        OnlineCourseEntity::class, CampusConfigEntity::class, UserGroupEntity::class
    ],
    version = 1,
    exportSchema = false
)
/**
 * Registering the converters at database level lets every entity and DAO use them, not only one
 * class.
 */
@TypeConverters(Converters::class)
abstract class FenranixDatabase : RoomDatabase() {
    /**
     * Room generates each accessor's body. A DAO whose queries name a table missing from the
     * entities list fails Room's compile-time query check.
     */
    abstract fun userDao(): UserDao
    abstract fun noteDao(): NoteDao
    abstract fun campusWallDao(): CampusWallDao
    abstract fun aisDao(): AisDao
    abstract fun schoolDao(): SchoolDao
    abstract fun campusMapDao(): CampusMapDao
    abstract fun libraryDao(): LibraryDao
    abstract fun booksDao(): BooksDao
    abstract fun classTableDao(): ClassTableDao
    abstract fun eventDao(): EventDao
    abstract fun courseDao(): CourseDao
    abstract fun gradesDao(): GradesDao
    abstract fun cardDao(): CardDao
    abstract fun messageDao(): MessageDao
    abstract fun cloudFilesDao(): CloudFilesDao
    abstract fun marketDao(): MarketDao
    abstract fun functionsDao(): FunctionsDao
    abstract fun internetDao(): InternetDao
    abstract fun onlineCourseDao(): OnlineCourseDao
    abstract fun campusConfigDao(): CampusConfigDao
    abstract fun userGroupDao(): UserGroupDao

    companion object {
        /**
         * Volatile makes the instance written by one thread visible to the unlocked read at the
         * start of get on other threads.
         */
        @Volatile private var INSTANCE: FenranixDatabase? = null
        /**
         * Double-checked locking: the outer check skips the lock once the database exists. The
         * inner check, inside synchronized, stops two threads that both saw null from each
         * building a database.
         */
        fun get(context: Context): FenranixDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: run {
                // applicationContext keeps the singleton from holding the Activity or other
                // short-lived context passed in. Since version is 1 and no Migration is supplied,
                // raising the version wipes every table on the next open.
                val built = Room.databaseBuilder(
                    context.applicationContext,
                    FenranixDatabase::class.java,
                    "fenranix.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                // Stored before returning, so any later call, with or without the lock, gets this
                // same object.
                INSTANCE = built
                built
            }
        }
    }
}
