/*
 * Maps each event to a row of the events table, with several properties stored under different
 * column names. The sync metadata is embedded as extra columns, and the active flag is saved as
 * status text through EventStatus.
 */
package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters

@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey @ColumnInfo(name = "id") val eventId: String,
    val channel: String,
    @ColumnInfo(name = "date") val capturedAt: Long,
    val title: String,
    val eventType: String,
    @ColumnInfo(name = "time") val timeline: String,
    val original: String,
    // Stored as the status text that EventDao filters on.
    @ColumnInfo(name = "status") @field:TypeConverters(EventStatus::class) val active: Boolean,
    val appendix: String? = null,
    @ColumnInfo(name = "owner_id") val ownerId: String = "",
    @Embedded val sync: SyncMeta = SyncMeta(),
)

class EventStatus {
    @TypeConverter fun toStatus(active: Boolean): String = if (active) "active" else "inactive"
    /**
     * Any stored status except exactly "active", including null or a different letter case, reads
     * back as false.
     */
    @TypeConverter fun toActive(status: String?): Boolean = status == "active"
}
