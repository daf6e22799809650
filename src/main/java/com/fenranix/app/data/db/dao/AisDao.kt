/*
 * Room queries for the ais table: a live list ordered by latest message, one-shot reads by id or
 * in id order, a row count, and writes.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.AisEntity
import kotlinx.coroutines.flow.Flow

@Dao interface AisDao {
    /**
     * "IS NULL" yields 0 for rows with a timestamp and 1 for rows without, so rows with messages
     * come first, newest first, and rows without go last. For example, 5, null, 9 sorts as 9, 5,
     * null.
     */
    @Query("SELECT * FROM ais ORDER BY last_message_at IS NULL, last_message_at DESC")
    fun observeAll(): Flow<List<AisEntity>>

    @Query("SELECT * FROM ais ORDER BY id") suspend fun allOnce(): List<AisEntity>
    @Query("SELECT COUNT(*) FROM ais") suspend fun count(): Int
    @Query("SELECT * FROM ais WHERE id = :id") suspend fun byId(id: String): AisEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: AisEntity)
    @Update suspend fun update(e: AisEntity)
    @Delete suspend fun delete(e: AisEntity)
}
