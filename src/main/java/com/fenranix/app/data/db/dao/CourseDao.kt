/*
 * Room access to courses. Reads, counts and clears cover either the whole table or one owner's
 * rows together with rows that have no owner.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.CourseEntity
import kotlinx.coroutines.flow.Flow

@Dao interface CourseDao {
    /**
     * Re-emits on every change to courses, ignoring ownership.
     */
    @Query("SELECT * FROM courses ORDER BY updated_at DESC")
    fun observeAll(): Flow<List<CourseEntity>>

    // 按归属过滤的响应式视图，归属规则同 allOnceByOwner。
    @Query("SELECT * FROM courses WHERE owner_id = :ownerId OR owner_id IS NULL ORDER BY updated_at DESC")
    fun observeByOwner(ownerId: String?): Flow<List<CourseEntity>>

    @Query("SELECT * FROM courses ORDER BY updated_at DESC") suspend fun allOnce(): List<CourseEntity>
    /**
     * A row matches when owner_id equals the argument or is NULL. With ownerId = null, "owner_id =
     * NULL" is never true in SQL, so only ownerless rows return. With "a", rows owned by "a" and
     * ownerless rows return, but rows owned by "b" do not.
     */
    @Query("SELECT * FROM courses WHERE owner_id = :ownerId OR owner_id IS NULL ORDER BY updated_at DESC")
    suspend fun allOnceByOwner(ownerId: String?): List<CourseEntity>
    @Query("SELECT COUNT(*) FROM courses") suspend fun count(): Int
    @Query("SELECT * FROM courses WHERE id = :id") suspend fun byId(id: String): CourseEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: CourseEntity)
    @Update suspend fun update(e: CourseEntity)
    @Delete suspend fun delete(e: CourseEntity)
    /**
     * Deletes every course of every owner.
     */
    @Query("DELETE FROM courses") suspend fun clear()
    /**
     * Uses the same ownership rule, so ownerless rows are deleted whichever owner is cleared.
     * Unsynced rows are deleted too.
     */
    @Query("DELETE FROM courses WHERE owner_id = :ownerId OR owner_id IS NULL") suspend fun clearByOwner(ownerId: String?)
    @Query("SELECT * FROM courses WHERE _sync != 'ok'") suspend fun dirty(): List<CourseEntity>
}
