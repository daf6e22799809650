/*
 * Room access to user_group rows: writes replace, update or delete whole rows, reads come as a
 * live newest-first Flow or one lookup, and dirty() collects rows still waiting to sync.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.UserGroupEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UserGroupDao {
    /**
     * REPLACE overwrites any existing row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(e: UserGroupEntity)

    @Query("SELECT * FROM user_group ORDER BY updated_at DESC")
    fun observeAll(): Flow<List<UserGroupEntity>>

    @Query("SELECT * FROM user_group WHERE id = :id LIMIT 1")
    suspend fun byId(id: String): UserGroupEntity?

    @Update suspend fun update(e: UserGroupEntity)
    @Delete suspend fun delete(e: UserGroupEntity)
    /**
     * Rows with any other sync_status, including null, are left out.
     */
    @Query("SELECT * FROM user_group WHERE sync_status IN ('DIRTY','FAILED')")
    suspend fun dirty(): List<UserGroupEntity>
}
