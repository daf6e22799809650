/*
 * Room access to per-user class timetables: look up by user, write, and list rows not yet synced.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.ClassTableEntity

@Dao interface ClassTableDao {
    /**
     * Null means no row has this user_id. With several matches, Room returns the first row the
     * query yields.
     */
    @Query("SELECT * FROM class_table WHERE user_id = :userId") suspend fun byUser(userId: String): ClassTableEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: ClassTableEntity)
    @Update suspend fun update(e: ClassTableEntity)
    @Delete suspend fun delete(e: ClassTableEntity)
    @Query("SELECT * FROM class_table WHERE _sync != 'ok'") suspend fun dirty(): List<ClassTableEntity>
}
