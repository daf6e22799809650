/*
 * Room access to online course records: a live list by latest action, lookup by id, writes and
 * pending-sync rows.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.OnlineCourseEntity
import kotlinx.coroutines.flow.Flow

@Dao interface OnlineCourseDao {
    /**
     * SQLite sorts NULL below every value, so rows without action_ts come last in this descending
     * order.
     */
    @Query("SELECT * FROM online_course ORDER BY action_ts DESC")
    fun observeAll(): Flow<List<OnlineCourseEntity>>

    @Query("SELECT * FROM online_course WHERE id = :id") suspend fun byId(id: String): OnlineCourseEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: OnlineCourseEntity)
    @Update suspend fun update(e: OnlineCourseEntity)
    @Delete suspend fun delete(e: OnlineCourseEntity)
    @Query("SELECT * FROM online_course WHERE _sync != 'ok'") suspend fun dirty(): List<OnlineCourseEntity>
}
