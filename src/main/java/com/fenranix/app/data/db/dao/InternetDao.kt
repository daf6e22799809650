/*
 * Room access to the internet table, with writes, lookup by id and a live list in no set order.
 */
package com.fenranix.app.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.InternetEntity
import kotlinx.coroutines.flow.Flow

@Dao interface InternetDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: InternetEntity)
    @Update suspend fun update(e: InternetEntity)
    @Delete suspend fun delete(e: InternetEntity)
    @Query("SELECT * FROM internet WHERE id = :id") suspend fun byId(id: String): InternetEntity?
    @Query("SELECT * FROM internet") fun observeAll(): Flow<List<InternetEntity>>
}
