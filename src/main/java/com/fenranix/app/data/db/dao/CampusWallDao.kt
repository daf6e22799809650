/*
 * Room access to campus wall posts: a live newest-first list, one-shot reads, writes, and the sync
 * pair dirty and markSynced. A sync pass reads dirty rows, pushes them, then calls markSynced per
 * id so those rows stop appearing in dirty.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.CampusWallEntity
import kotlinx.coroutines.flow.Flow

@Dao interface CampusWallDao {
    /**
     * The Flow re-runs the query and emits a new list after any change to campus_wall, including
     * deleteById, clear and markSynced.
     */
    @Query("SELECT * FROM campus_wall ORDER BY updated_at DESC")
    fun observeAll(): Flow<List<CampusWallEntity>>

    @Query("SELECT * FROM campus_wall ORDER BY updated_at DESC") suspend fun allOnce(): List<CampusWallEntity>
    @Query("SELECT COUNT(*) FROM campus_wall") suspend fun count(): Int
    @Query("SELECT * FROM campus_wall WHERE id = :id") suspend fun byId(id: String): CampusWallEntity?
    @Query("DELETE FROM campus_wall WHERE id = :id") suspend fun deleteById(id: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: CampusWallEntity)
    @Update suspend fun update(e: CampusWallEntity)
    @Delete suspend fun delete(e: CampusWallEntity)
    @Query("DELETE FROM campus_wall") suspend fun clear()

    /**
     * NULL _sync rows are not returned. markSynced sets _sync to 'ok' and updated_at to ts, which
     * can move the post within every updated_at DESC list. An unknown id changes nothing.
     */
    @Query("SELECT * FROM campus_wall WHERE _sync != 'ok'") suspend fun dirty(): List<CampusWallEntity>
    // 同步后回写：_sync=ok 并更新时间戳
    @Query("UPDATE campus_wall SET _sync = 'ok', updated_at = :ts WHERE id = :id")
    suspend fun markSynced(id: String, ts: Long)
}
