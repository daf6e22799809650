/*
 * Defines the Room row for the users table, one row per user keyed by a string id and optionally
 * linked to a user_group row through group_id. Room maps each property to a column, renaming
 * camelCase properties through ColumnInfo, and flattens the embedded sync metadata into the same
 * row. Defaults let callers omit most optional fields, while status starts as "active" and
 * enrollmentYears as 0.
 */
package com.fenranix.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a group also deletes every user whose group_id points at it. The index on group_id lets
 * that cascade, and the foreign key check, find the child rows without scanning the whole table.
 */
@Entity(
    tableName = "users",
    foreignKeys = [ForeignKey(
        entity = UserGroupEntity::class,
        parentColumns = ["id"],
        childColumns = ["group_id"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("group_id")]
)
/**
 * A user with a groupId can only be inserted once its group row exists; a user without one (such
 * as a cached admin-console user) needs none. SyncMeta fields are stored as columns of this table.
 */
data class UserEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "group_id") val groupId: String? = null,
    @ColumnInfo(name = "functions_id") val functionsId: String? = null,
    @ColumnInfo(name = "member_id") val memberId: String,
    val name: String,
    val gender: String,
    @ColumnInfo(name = "birth_date") val birthDate: String,
    @ColumnInfo(name = "id_card_no") val idCardNo: String = "",
    @ColumnInfo(name = "native_place") val nativePlace: String = "",
    val school: String = "",
    val campus: String = "",
    @ColumnInfo(name = "student_no") val studentNo: String,
    val college: String,
    val courses: String? = null,
    @ColumnInfo(name = "enrollment_years") val enrollmentYears: Int = 0,
    val major: String,
    val phone: String = "",
    val email: String? = null,
    val wechat: String? = null,
    val qq: String? = null,
    val alipay: String? = null,
    @ColumnInfo(name = "account_role") val accountRole: String? = null,
    val status: String = "active",
    @ColumnInfo(name = "device_no") val deviceNo: String? = null,
    val nick: String? = null,
    val ahead: String? = null,
    val area: String? = null,
    @ColumnInfo(name = "last_active_at") val lastActiveAt: Long? = null,
    @Embedded val sync: SyncMeta = SyncMeta(),
)
