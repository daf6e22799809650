package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.FunctionsEntity
import kotlinx.coroutines.flow.Flow

@Dao interface FunctionsDao {
    /**
     * Rows flagged deleted are left out. A new list is emitted on every write.
     */
    @Query("SELECT * FROM functions WHERE deleted = 0")
    fun observeAll(): Flow<List<FunctionsEntity>>

    @Query("SELECT * FROM functions WHERE id = :id") suspend fun byId(id: String): FunctionsEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: FunctionsEntity)
    @Update suspend fun update(e: FunctionsEntity)
    @Delete suspend fun delete(e: FunctionsEntity)
    /**
     * Rows still to push, deleted ones included.
     */
    @Query("SELECT * FROM functions WHERE dirty = 1") suspend fun dirty(): List<FunctionsEntity>
}
