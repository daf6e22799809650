/*
 * Room row for the market table, keyed by id, with SyncMeta columns embedded.
 */
package com.fenranix.app.data.db.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * price and followCount are stored as strings; only followCount is nullable.
 */
@Entity(tableName = "market")
data class MarketEntity(
    @PrimaryKey val id: String,
    val title: String,
    val category: String,
    val source: String,
    val price: String,
    val followCount: String? = null,
    @Embedded val sync: SyncMeta = SyncMeta()
)
