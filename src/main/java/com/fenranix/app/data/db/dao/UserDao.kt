/*
 * Room access to stored accounts. The live list maps only seven columns into UserListRow and hides
 * quarantined accounts, while allOnce and byId load full UserEntity rows. setStatus changes one
 * account's status, which adds it to or removes it from the live list.
 */
package com.fenranix.app.data.db.dao

import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.fenranix.app.data.db.entity.UserEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    // 响应式账号列表：排除 quarantine，按 device_no 排序
    @Query("SELECT DISTINCT id, device_no, nick, ahead, area, status, last_active_at FROM users WHERE status != 'quarantine' ORDER BY device_no")
    fun observeAll(): Flow<List<UserListRow>>

    /**
     * Unlike observeAll, this includes quarantined and NULL-status accounts.
     */
    @Query("SELECT * FROM users ORDER BY device_no") suspend fun allOnce(): List<UserEntity>
    @Query("SELECT COUNT(*) FROM users") suspend fun count(): Int
    @Query("SELECT * FROM users WHERE id = :id") suspend fun byId(id: String): UserEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: UserEntity)
    @Update suspend fun update(e: UserEntity)
    @Delete suspend fun delete(e: UserEntity)
    @Query("DELETE FROM users") suspend fun clear()

    /**
     * Setting 'quarantine' makes observeAll drop the account. An unknown id updates nothing.
     */
    @Query("UPDATE users SET status = :status WHERE id = :id")
    suspend fun setStatus(id: String, status: String)

    /**
     * NULL _sync rows are not returned.
     */
    @Query("SELECT * FROM users WHERE _sync != 'ok'") suspend fun dirty(): List<UserEntity>
}

/** The seven columns that observeAll reads. */
data class UserListRow(
    val id: String,
    @ColumnInfo(name = "device_no") val deviceNo: String?,
    val nick: String?,
    val ahead: String?,
    val area: String?,
    val status: String?,
    @ColumnInfo(name = "last_active_at") val lastActiveAt: Long?,
)
