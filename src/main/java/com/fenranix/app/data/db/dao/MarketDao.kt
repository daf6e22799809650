/*
 * Room access to market listings, newest update first, as a live Flow or a one-shot list, plus
 * count, writes, clear and pending-sync rows.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.MarketEntity
import kotlinx.coroutines.flow.Flow

@Dao interface MarketDao {
    @Query("SELECT * FROM market ORDER BY updated_at DESC")
    fun observeAll(): Flow<List<MarketEntity>>

    @Query("SELECT * FROM market ORDER BY updated_at DESC") suspend fun allOnce(): List<MarketEntity>
    /**
     * Counts every row, whatever its sync state.
     */
    @Query("SELECT COUNT(*) FROM market") suspend fun count(): Int
    @Query("SELECT * FROM market WHERE id = :id") suspend fun byId(id: String): MarketEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: MarketEntity)
    @Update suspend fun update(e: MarketEntity)
    @Delete suspend fun delete(e: MarketEntity)
    /**
     * Deleting all rows makes observeAll emit an empty list.
     */
    @Query("DELETE FROM market") suspend fun clear()
    /**
     * Rows whose _sync is NULL do not satisfy != and are not listed.
     */
    @Query("SELECT * FROM market WHERE _sync != 'ok'") suspend fun dirty(): List<MarketEntity>
}
