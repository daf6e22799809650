/*
 * Room cache of library data per school: replace-on-conflict save, lookup by school_id, a full
 * list and a clear.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenranix.app.data.db.entity.LibraryEntity

@Dao interface LibraryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: LibraryEntity)
    /**
     * Returns null when this school has no cached row.
     */
    @Query("SELECT * FROM library WHERE school_id = :schoolId") suspend fun byId(schoolId: String): LibraryEntity?
    @Query("SELECT * FROM library") suspend fun allOnce(): List<LibraryEntity>
    @Query("DELETE FROM library") suspend fun clear()
}
