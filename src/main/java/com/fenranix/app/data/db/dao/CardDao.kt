/*
 * Room access to saved cards: a live list with the default card on top, lookup by id, writes and
 * the pending-sync query.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.CardEntity
import kotlinx.coroutines.flow.Flow

@Dao interface CardDao {
    /**
     * A larger is_default value sorts first, so the default card leads. Cards with equal
     * is_default are ordered by the most recent updated_at.
     */
    @Query("SELECT * FROM cards ORDER BY is_default DESC, updated_at DESC")
    fun observeAll(): Flow<List<CardEntity>>

    @Query("SELECT * FROM cards WHERE id = :id") suspend fun byId(id: String): CardEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: CardEntity)
    @Update suspend fun update(e: CardEntity)
    @Delete suspend fun delete(e: CardEntity)
    @Query("SELECT * FROM cards WHERE _sync != 'ok'") suspend fun dirty(): List<CardEntity>
}
