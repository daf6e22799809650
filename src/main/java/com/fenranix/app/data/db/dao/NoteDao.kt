/*
 * Room access to notes, newest update first. Reads, clears and pending-sync queries cover the
 * whole table or one owner plus ownerless rows. A sync pass reads dirty or dirtyByOwner, pushes
 * those rows, then calls markSynced per id.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.NoteEntity
import kotlinx.coroutines.flow.Flow

@Dao interface NoteDao {
    /**
     * Re-emits after any change to notes, regardless of owner or folder.
     */
    @Query("SELECT * FROM notes ORDER BY updated_at DESC")
    fun observeAll(): Flow<List<NoteEntity>>

    // 按归属过滤的响应式视图，归属规则同 allOnceByOwner。
    @Query("SELECT * FROM notes WHERE owner_id = :ownerId OR owner_id IS NULL ORDER BY updated_at DESC")
    fun observeByOwner(ownerId: String?): Flow<List<NoteEntity>>

    @Query("SELECT * FROM notes ORDER BY updated_at DESC") suspend fun allOnce(): List<NoteEntity>
    @Query("SELECT * FROM notes WHERE owner_id = :ownerId OR owner_id IS NULL ORDER BY updated_at DESC")
    suspend fun allOnceByOwner(ownerId: String?): List<NoteEntity>
    @Query("SELECT COUNT(*) FROM notes") suspend fun count(): Int
    @Query("SELECT * FROM notes WHERE id = :id") suspend fun byId(id: String): NoteEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: NoteEntity)
    @Update suspend fun update(e: NoteEntity)
    @Delete suspend fun delete(e: NoteEntity)
    /**
     * Deletes every note, including the trash and draft folders and unsynced rows, unlike
     * clearByOwner below.
     */
    @Query("DELETE FROM notes") suspend fun clear()
    // 按归属清理（保留 trash/draft）
    @Query("DELETE FROM notes WHERE (owner_id = :ownerId OR owner_id IS NULL) AND folder NOT IN ('trash', 'draft')")
    suspend fun clearByOwner(ownerId: String?)
    /**
     * Rows whose _sync is NULL do not satisfy != and are not returned.
     */
    @Query("SELECT * FROM notes WHERE _sync != 'ok'") suspend fun dirty(): List<NoteEntity>
    /**
     * With ownerId = null, only pending ownerless notes match, because owner_id = NULL is never
     * true. With "a", pending notes of "a" and pending ownerless notes match.
     */
    @Query("SELECT * FROM notes WHERE _sync != 'ok' AND (owner_id = :ownerId OR owner_id IS NULL)")
    suspend fun dirtyByOwner(ownerId: String?): List<NoteEntity>
    /**
     * Also sets updated_at to ts, which can reorder the note in every updated_at DESC list.
     */
    @Query("UPDATE notes SET _sync = 'ok', updated_at = :ts WHERE id = :id")
    suspend fun markSynced(id: String, ts: Long)
}
