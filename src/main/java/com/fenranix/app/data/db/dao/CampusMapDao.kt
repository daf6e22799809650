/*
 * Room cache of campus maps per school, offering replace-on-conflict save, lookup by school_id, a
 * full list and a full clear.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenranix.app.data.db.entity.CampusMapEntity

@Dao interface CampusMapDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: CampusMapEntity)
    @Query("SELECT * FROM campus_map WHERE school_id = :schoolId") suspend fun byId(schoolId: String): CampusMapEntity?
    @Query("SELECT * FROM campus_map") suspend fun allOnce(): List<CampusMapEntity>
    /**
     * Empties the whole table, not one school's entry.
     */
    @Query("DELETE FROM campus_map") suspend fun clear()
}
