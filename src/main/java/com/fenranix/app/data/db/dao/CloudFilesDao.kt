/*
 * Room access to cloud file records, offering the same newest-first order as a Flow and as a
 * one-shot list. It also has lookup by id, writes, pending-sync rows and a full clear.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.CloudFilesEntity
import kotlinx.coroutines.flow.Flow

@Dao interface CloudFilesDao {
    /**
     * Emits a fresh list after every write to cloud_files, so collectors see upserts, deletes and
     * clear without re-querying.
     */
    @Query("SELECT * FROM cloud_files ORDER BY updated_at DESC") fun observeAll(): Flow<List<CloudFilesEntity>>
    @Query("SELECT * FROM cloud_files ORDER BY updated_at DESC") suspend fun allOnce(): List<CloudFilesEntity>
    @Query("SELECT * FROM cloud_files WHERE id = :id") suspend fun byId(id: String): CloudFilesEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: CloudFilesEntity)
    @Update suspend fun update(e: CloudFilesEntity)
    @Delete suspend fun delete(e: CloudFilesEntity)
    @Query("SELECT * FROM cloud_files WHERE _sync != 'ok'") suspend fun dirty(): List<CloudFilesEntity>
    /**
     * Removes every row, including rows whose _sync is not 'ok', so unsynced changes are lost if
     * this runs before they are pushed.
     */
    @Query("DELETE FROM cloud_files") suspend fun clear()
}
