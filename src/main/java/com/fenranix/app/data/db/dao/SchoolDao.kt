/*
 * Room access to the schools table, ordered nearest first as a Flow or a one-shot list, plus
 * count, writes, clear and pending-sync rows.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.SchoolEntity
import kotlinx.coroutines.flow.Flow

@Dao interface SchoolDao {
    /**
     * "distance_m IS NULL" puts schools with a known distance first, nearest first, then those
     * without one, with name breaking ties. For example, A 300, B null, C 120 sorts as C, A, B.
     */
    @Query("SELECT * FROM schools ORDER BY distance_m IS NULL, distance_m, name")
    fun observeAll(): Flow<List<SchoolEntity>>

    @Query("SELECT * FROM schools ORDER BY distance_m IS NULL, distance_m, name")
    suspend fun allOnce(): List<SchoolEntity>

    @Query("SELECT COUNT(*) FROM schools") suspend fun count(): Int
    @Query("SELECT * FROM schools WHERE id = :id") suspend fun byId(id: String): SchoolEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: SchoolEntity)
    @Update suspend fun update(e: SchoolEntity)
    @Delete suspend fun delete(e: SchoolEntity)
    @Query("DELETE FROM schools") suspend fun clear()
    @Query("SELECT * FROM schools WHERE _sync != 'ok'") suspend fun dirty(): List<SchoolEntity>
}
