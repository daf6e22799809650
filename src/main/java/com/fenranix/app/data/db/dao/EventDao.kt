/*
 * Room access to events, always ordered by date then time. It has live views of all events, active
 * ones, or one owner's active ones. It also has one-shot reads, batch upsert, prefix delete and
 * the sync pair dirty and markSynced.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.EventEntity
import kotlinx.coroutines.flow.Flow

@Dao interface EventDao {
    @Query("SELECT * FROM events ORDER BY date ASC, time ASC")
    fun observeAll(): Flow<List<EventEntity>>

    /**
     * Only rows whose status is exactly 'active' are emitted. Other statuses and NULL status are
     * left out.
     */
    @Query("SELECT * FROM events WHERE status = 'active' ORDER BY date ASC, time ASC")
    fun observeActive(): Flow<List<EventEntity>>

    // 按归属端过滤的响应式视图（仅 active 事件）。
    @Query("SELECT * FROM events WHERE (owner_id = :ownerId OR owner_id IS NULL) AND status = 'active' ORDER BY date ASC, time ASC")
    fun observeByOwner(ownerId: String?): Flow<List<EventEntity>>

    @Query("SELECT * FROM events ORDER BY date ASC, time ASC") suspend fun allOnce(): List<EventEntity>
    /**
     * Unlike observeByOwner, this one-shot read has no status filter, so it also returns
     * non-active events for the owner and for ownerless rows.
     */
    @Query("SELECT * FROM events WHERE owner_id = :ownerId OR owner_id IS NULL ORDER BY date ASC, time ASC")
    suspend fun allOnceByOwner(ownerId: String?): List<EventEntity>
    @Query("SELECT COUNT(*) FROM events") suspend fun count(): Int
    @Query("SELECT * FROM events WHERE id = :id") suspend fun byId(id: String): EventEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: EventEntity)
    /**
     * Room writes the whole list in one transaction, so either all events are stored or none are.
     * Each key clash replaces the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertAll(list: List<EventEntity>)
    @Update suspend fun update(e: EventEntity)
    @Delete suspend fun delete(e: EventEntity)

    // 删除 id 匹配前缀且已同步的事件。
    @Query("DELETE FROM events WHERE id LIKE :prefix AND _sync = 'ok'")
    suspend fun deleteByPrefix(prefix: String)

    // 同步后回写：_sync=ok 并更新时间戳
    @Query("UPDATE events SET _sync = 'ok', updated_at = :ts WHERE id = :id")
    suspend fun markSynced(id: String, ts: Long)

    /**
     * deleteByPrefix only removes rows already marked 'ok', so the pending rows listed here
     * survive it. Its argument is a LIKE pattern: a prefix match needs a trailing '%', as in
     * 'abc%', and '_' in it matches any single character.
     */
    @Query("SELECT * FROM events WHERE _sync != 'ok'") suspend fun dirty(): List<EventEntity>
}
