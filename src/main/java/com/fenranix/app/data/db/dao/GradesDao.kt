/*
 * Room access to per-user grade records: fetch by user, write, and list rows pending sync.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.GradesEntity

@Dao interface GradesDao {
    /**
     * Null means nothing is stored for this user_id. With more than one match, Room returns the
     * first row the query yields.
     */
    @Query("SELECT * FROM grades WHERE user_id = :userId") suspend fun byUser(userId: String): GradesEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: GradesEntity)
    @Update suspend fun update(e: GradesEntity)
    @Delete suspend fun delete(e: GradesEntity)
    @Query("SELECT * FROM grades WHERE _sync != 'ok'") suspend fun dirty(): List<GradesEntity>
}
