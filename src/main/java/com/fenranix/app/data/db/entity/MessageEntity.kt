/*
 * Room row for the messages table, keyed by id, with SyncMeta columns embedded.
 */
package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * threadId and sentAt use columns thread_id and time_ts; only id and participants are required.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "thread_id") val threadId: String? = null,
    val participants: String,
    val content: String? = null,
    @ColumnInfo(name = "time_ts") val sentAt: Long? = null,
    @Embedded val sync: SyncMeta = SyncMeta()
)
