/*
 * Room cache of per-school configuration keyed by school_id, which can be saved, read singly,
 * listed whole or emptied.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenranix.app.data.db.entity.CampusConfigEntity

@Dao interface CampusConfigDao {
    /**
     * REPLACE deletes any row with a clashing key before inserting, so saving an existing school's
     * config overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: CampusConfigEntity)
    @Query("SELECT * FROM campus_config WHERE school_id = :schoolId") suspend fun byId(schoolId: String): CampusConfigEntity?
    @Query("SELECT * FROM campus_config") suspend fun allOnce(): List<CampusConfigEntity>
    @Query("DELETE FROM campus_config") suspend fun clear()
}
