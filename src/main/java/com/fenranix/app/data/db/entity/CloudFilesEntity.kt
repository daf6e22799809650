/*
 * Room table of cloud file records keyed by id; every other field is a nullable String defaulting
 * to null, so a row can be inserted with only its id.
 */
package com.fenranix.app.data.db.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cloud_files")
data class CloudFilesEntity(
    @PrimaryKey val id: String,

    val fileName: String? = null,
    val createdMeta: String? = null,
    val modifiedMeta: String? = null,
    val fileHash: String? = null,
    val fileType: String? = null,
    val storageGroupId: String? = null,
    val creator: String? = null,
    val owner: String? = null,
    val consumer: String? = null,
    val sharedWith: String? = null,
    val fileLinks: String? = null,
    val extra: String? = null,

    @Embedded
    val sync: SyncMeta = SyncMeta()
)
