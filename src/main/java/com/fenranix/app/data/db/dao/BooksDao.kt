/*
 * Room access to per-user book records: look up by user, write, and list rows still waiting to
 * sync.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.BooksEntity

@Dao interface BooksDao {
    /**
     * The return is a single row or null. If several rows share a user_id, Room returns the first
     * row the query yields.
     */
    @Query("SELECT * FROM books WHERE user_id = :userId") suspend fun byUser(userId: String): BooksEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: BooksEntity)
    @Update suspend fun update(e: BooksEntity)
    @Delete suspend fun delete(e: BooksEntity)
    /**
     * Rows whose _sync is anything but 'ok' are pending. A NULL _sync does not satisfy != and is
     * not returned.
     */
    @Query("SELECT * FROM books WHERE _sync != 'ok'") suspend fun dirty(): List<BooksEntity>
}
