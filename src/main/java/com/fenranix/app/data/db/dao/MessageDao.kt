/*
 * Room access to chat messages grouped by thread_id. It offers live views of many threads by
 * prefix, one thread oldest first, or one thread's latest N, plus one-shot reads, upsert, delete
 * and the sync pair dirty and markSynced.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenranix.app.data.db.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

/**
 * observeByThreadPrefix takes a LIKE pattern, so a prefix match needs a trailing '%'. Its results
 * are grouped thread by thread, newest first within each. observeThread returns at most limit
 * rows, newest first, so an oldest-first display must reverse them.
 */
@Dao interface MessageDao {
    // 按 thread_id 前缀
    @Query("SELECT * FROM messages WHERE thread_id LIKE :prefix ORDER BY thread_id ASC, time_ts DESC")
    fun observeByThreadPrefix(prefix: String): Flow<List<MessageEntity>>

    // 单线程升序（同 ts 用 rowid 兜底）
    @Query("SELECT * FROM messages WHERE thread_id = :threadId ORDER BY time_ts ASC, rowid ASC")
    fun observeThreadAsc(threadId: String): Flow<List<MessageEntity>>

    // 单线程最近 N 条（降序）
    @Query("SELECT * FROM messages WHERE thread_id = :threadId ORDER BY time_ts DESC LIMIT :limit")
    fun observeThread(threadId: String, limit: Int): Flow<List<MessageEntity>>

    /**
     * Unlike observeThreadAsc, there is no rowid tie-breaker here, so messages with equal time_ts
     * have no fixed relative order.
     */
    @Query("SELECT * FROM messages WHERE thread_id = :threadId ORDER BY time_ts ASC") suspend fun threadOnce(threadId: String): List<MessageEntity>
    /**
     * Returns 0 for a thread with no messages.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE thread_id = :threadId") suspend fun threadCount(threadId: String): Int
    @Query("SELECT * FROM messages WHERE id = :id") suspend fun byId(id: String): MessageEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: MessageEntity)
    @Delete suspend fun delete(e: MessageEntity)
    @Query("SELECT * FROM messages WHERE _sync != 'ok'") suspend fun dirty(): List<MessageEntity>
    /**
     * Changes only _sync and updated_at, so messages ordered by time_ts keep their place. An
     * unknown id updates nothing.
     */
    @Query("UPDATE messages SET _sync = 'ok', updated_at = :ts WHERE id = :id")
    suspend fun markSynced(id: String, ts: Long)
}
